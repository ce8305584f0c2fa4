/*
 * Serves camera photos from the app's cache directory over content URIs, accepting only names of
 * the form photo_<digits> with a jpg, jpeg or png extension. getType, query and openFile all
 * resolve the URI through photo(), so a rejected name fails the same way everywhere. Insert,
 * update and delete change nothing.
 */
package com.teldezo.prototype;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareFileProvider extends ContentProvider{
  @Override public boolean onCreate(){return true;}
  // Maps the URI to a photo file directly inside the cache dir, rejecting any other name or path.
  private File photo(Uri u)throws FileNotFoundException{String n=u==null?null:u.getLastPathSegment();if(n==null||!n.matches("photo_[0-9]+\\.(jpg|jpeg|png)"))throw new FileNotFoundException("Invalid photo");File root=getContext().getCacheDir().getAbsoluteFile();File f=new File(root,n).getAbsoluteFile();try{if(!f.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()))throw new FileNotFoundException("Invalid path");}catch(IOException e){throw new FileNotFoundException("Invalid path");}return f;}
  /**
   * Every accepted name reports image/jpeg, including png files; rejected URIs give null.
   */
  @Override public String getType(Uri u){try{photo(u);return"image/jpeg";}catch(FileNotFoundException e){return null;}}
  /**
   * A null projection defaults to display name and size, and unknown columns are null in the
   * single row. A rejected URI returns a null cursor, and a missing file reports size 0.
   */
  @Override public Cursor query(Uri u,String[] p,String s,String[] a,String o){try{File f=photo(u);String[] c=p==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:p;MatrixCursor r=new MatrixCursor(c);Object[] row=new Object[c.length];for(int i=0;i<c.length;i++)row[i]=OpenableColumns.DISPLAY_NAME.equals(c[i])?f.getName():OpenableColumns.SIZE.equals(c[i])?Long.valueOf(f.length()):null;r.addRow(row);return r;}catch(FileNotFoundException e){return null;}}
  /**
   * The mode string is passed through, so callers can open for writing as well as reading;
   * rejected names throw FileNotFoundException.
   */
  @Override public ParcelFileDescriptor openFile(Uri u,String m)throws FileNotFoundException{return ParcelFileDescriptor.open(photo(u),ParcelFileDescriptor.parseMode(m));}
  /**
   * Insert returns null, and delete and update report zero rows.
   */
  @Override public Uri insert(Uri u,ContentValues v){return null;}
  @Override public int delete(Uri u,String s,String[] a){return 0;}
  @Override public int update(Uri u,ContentValues v,String s,String[] a){return 0;}
}
