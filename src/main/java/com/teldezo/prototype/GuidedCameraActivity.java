/*
 * Runs a full-screen rear-camera preview with a frame of a caller-given aspect ratio, then writes
 * only the framed area as a JPEG to the caller's URI. The camera opens from startCamera once the
 * activity is resumed, the surface exists and permission is granted, whichever of these comes
 * last. Capture copies the preview pixels, crops them to the Guide rectangle, caps the longest
 * side at 960 and asks for confirmation. "Usar foto" saves and returns RESULT_OK; retry restarts
 * the camera; the cancel paths return RESULT_CANCELED.
 */
package com.teldezo.prototype;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.List;

public class GuidedCameraActivity extends Activity {
    /**
     * Required string extra; without it onCreate cancels at once.
     */
    public static final String EXTRA_OUTPUT = "output_uri";
    /**
     * Width divided by height of the crop frame; values that are not finite or lie outside 0.1 to
     * 10 fall back to 1.
     */
    public static final String EXTRA_ASPECT = "photo_aspect";
    private static final int CAMERA_PERMISSION = 77;
    private TextureView preview;
    private Guide guide;
    private Button take;
    private FrameLayout stage;
    private Camera camera;
    private Uri output;
    /**
     * Downscaled crop waiting for confirmation; recycled on retry or destroy.
     */
    private Bitmap captured;
    private double aspect = 1;
    private boolean errorShown;
    private boolean resumed;
    private boolean showingResult;
    /**
     * Set only after the texture delivers a frame, so capture never reads a blank preview.
     */
    private boolean frameReady;
    /**
     * Preview size after rotation; starts at 1 so fitPreview never divides by zero before the
     * camera opens.
     */
    private int displayWidth = 1;
    private int displayHeight = 1;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); String requested = getIntent().getStringExtra(EXTRA_OUTPUT);
        if (requested == null) { cancel(); return; } output = Uri.parse(requested);
        // build runs before the permission request so the surface listener exists when the texture
        // becomes available.
        aspect = getIntent().getDoubleExtra(EXTRA_ASPECT, 1); if (Double.isNaN(aspect)||Double.isInfinite(aspect)||aspect < .1||aspect > 10) aspect = 1; build();
        // When permission is already granted, startCamera is driven by onResume or the surface
        // callback instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String text){ Button b = new Button(this); b.setText(text); return b; }
    private void build(){
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        TextView hint = new TextView(this); hint.setText("Centra el objeto dentro del marco. Solo se guardará esa zona."); hint.setTextColor(Color.WHITE); hint.setTextSize(16); hint.setGravity(android.view.Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        // Weight 1 with height 0 lets the stage take all space between the hint and the controls.
        stage = new FrameLayout(this); root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        preview = new TextureView(this); stage.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        // Added after the preview so the overlay draws on top of it.
        guide = new Guide(); stage.addView(guide, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Refits only on a real size change, so fitPreview's own layout changes do not loop.
        stage.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,oright,ob)->{ if(r-l!=oright-ol || b-t!=ob-ot) fitPreview(); });
        // Returning true from the destroyed callback lets the TextureView release its
        // SurfaceTexture; every new frame re-enables capture unless the result dialog is up.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){ public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height){startCamera();} public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height){guide.invalidate();} public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){stopCamera();return true;} public void onSurfaceTextureUpdated(SurfaceTexture surface){ frameReady = true; if(take!=null) take.setEnabled(!showingResult); }});
        LinearLayout controls = new LinearLayout(this); controls.setGravity(android.view.Gravity.CENTER); Button back = button("Cancelar"); back.setOnClickListener(v->cancel()); controls.addView(back); take = button("Capturar"); take.setEnabled(false); take.setOnClickListener(v->capture()); controls.addView(take); root.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        setContentView(root);
    }
    /**
     * Called from several callbacks; the guard makes repeat calls no-ops and lets a later call
     * finish the start once the last precondition holds.
     */
    private void startCamera(){
        if(!resumed || showingResult || errorShown || camera!=null || preview==null||!preview.isAvailable()||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) return;
        // Opens the rear camera, matches its orientation to the screen and picks the largest preview size up to 1920x1080.
        try{ int id=-1; Camera.CameraInfo info=new Camera.CameraInfo(); for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info);if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){id=i;break;}} if(id<0)throw new IllegalStateException("No rear camera"); camera=Camera.open(id);Camera.getCameraInfo(id,info);int rotation=getWindowManager().getDefaultDisplay().getRotation();int degrees=rotation==Surface.ROTATION_90?90:rotation==Surface.ROTATION_180?180:rotation==Surface.ROTATION_270?270:0;int displayOrientation=(info.orientation-degrees+360)%360;camera.setDisplayOrientation(displayOrientation); Camera.Parameters p=camera.getParameters(); Camera.Size best=p.getPreviewSize(); for(Camera.Size size:p.getSupportedPreviewSizes()) if(size.width<=1920&&size.height<=1080&&(best.width>1920||best.height>1080||size.width*size.height>best.width*best.height)) best=size; p.setPreviewSize(best.width,best.height); List<String> focusModes=p.getSupportedFocusModes(); if(focusModes!=null&&focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); camera.setParameters(p); displayWidth=displayOrientation==90||displayOrientation==270?best.height:best.width; displayHeight=displayOrientation==90||displayOrientation==270?best.width:best.height; fitPreview(); frameReady=false;take.setEnabled(false);camera.setPreviewTexture(preview.getSurfaceTexture()); camera.startPreview();
        }catch(Exception error){stopCamera(); errorShown=true; new AlertDialog.Builder(this).setMessage("No se pudo abrir la cámara. Puedes cancelar y elegir una imagen de Galería.").setPositiveButton("Volver",(dialog,which)->cancel()).setOnCancelListener(dialog->cancel()).show(); }
    }
    // Scales the preview to fit the stage while keeping the camera's aspect ratio.
    private void fitPreview(){ if(stage==null||stage.getWidth()==0||stage.getHeight()==0)return; float scale=Math.min((float)stage.getWidth()/displayWidth,(float)stage.getHeight()/displayHeight); int width=Math.max(1,Math.round(displayWidth*scale)),height=Math.max(1,Math.round(displayHeight*scale)); FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)preview.getLayoutParams(); if(p.width!=width||p.height!=height){p.width=width;p.height=height;p.gravity=android.view.Gravity.CENTER;preview.setLayoutParams(p);} guide.invalidate(); }
    /**
     * Disables capture before releasing; stopPreview failures are ignored so release still runs.
     */
    private void stopCamera(){frameReady=false; if(take!=null)take.setEnabled(false); if(camera!=null){try{camera.stopPreview();}catch(Exception ignored){} camera.release();camera=null;}}
    private void capture(){
        // getBitmap copies the preview as currently scaled, so coordinates relative to the
        // TextureView can be scaled by bitmap/view size.
        if(camera==null||!frameReady||showingResult)return; Bitmap source=preview.getBitmap(); if(source==null)return; Rect crop=guide.cropRect();
        // Maps the guide frame from view coordinates to bitmap pixels.
        int left=Math.max(0,Math.round((crop.left-preview.getLeft())*(float)source.getWidth()/preview.getWidth())),top=Math.max(0,Math.round((crop.top-preview.getTop())*(float)source.getHeight()/preview.getHeight()));
        // Clamps the crop to the bitmap edges; a region under 2 pixels on a side is dropped.
        int cropWidth=Math.min(source.getWidth()-left,Math.round(crop.width()*(float)source.getWidth()/preview.getWidth())),cropHeight=Math.min(source.getHeight()-top,Math.round(crop.height()*(float)source.getHeight()/preview.getHeight())); if(cropWidth<2||cropHeight<2){source.recycle();return;}
        // Example: a 1200x800 crop scales by 960/1200 = 0.8 to 960x640. Intermediate bitmaps are
        // recycled only when the call returned a new one.
        Bitmap selected=Bitmap.createBitmap(source,left,top,cropWidth,cropHeight); if(selected!=source)source.recycle(); int max=960,width=cropWidth,height=cropHeight; if(Math.max(width,height)>max){float scale=(float)max/Math.max(width,height);Bitmap resized=Bitmap.createScaledBitmap(selected,Math.max(1,Math.round(width*scale)),Math.max(1,Math.round(height*scale)),true);if(resized!=selected)selected.recycle();selected=resized;} captured=selected;
        // showingResult is set before stopCamera so the surface callbacks and startCamera stay
        // idle while the dialog is shown.
        showingResult=true; stopCamera(); ImageView image=new ImageView(this); image.setImageBitmap(captured); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setMaxHeight(Math.max(dp(80),stage.getHeight()-dp(70)));
        // Dismissing the dialog counts as "Repetir".
        new AlertDialog.Builder(this).setTitle("Así quedará tu foto").setView(image).setNegativeButton("Repetir",(dialog,which)->retry()).setPositiveButton("Usar foto",(dialog,which)->save()).setOnCancelListener(dialog->retry()).show();
    }
    /**
     * Clears the flag first because startCamera refuses to run while showingResult is true.
     */
    private void retry(){showingResult=false;if(captured!=null){captured.recycle();captured=null;}startCamera();}
    /**
     * Writes JPEG at quality 92; a null stream, a missing bitmap or a failed compress throws into
     * the error dialog, which cancels, and try-with-resources closes the stream.
     */
    private void save(){try(OutputStream stream=getContentResolver().openOutputStream(output)){if(stream==null||captured==null||!captured.compress(Bitmap.CompressFormat.JPEG,92,stream))throw new IllegalStateException();setResult(RESULT_OK);finish();}catch(Exception error){new AlertDialog.Builder(this).setMessage("No se pudo guardar la foto.").setPositiveButton("Volver",(dialog,which)->cancel()).setOnCancelListener(dialog->cancel()).show();}}
    private void cancel(){stopCamera();setResult(RESULT_CANCELED);finish();}
    /**
     * Only the first result is checked because only the camera permission is requested.
     */
    @Override public void onRequestPermissionsResult(int req,String[] permissions,int[] result){super.onRequestPermissionsResult(req,permissions,result); if(req!=CAMERA_PERMISSION)return; if(result.length==0||result[0]!=PackageManager.PERMISSION_GRANTED) new AlertDialog.Builder(this).setMessage("La cámara necesita permiso. También puedes usar Galería.").setPositiveButton("Volver",(dialog,which)->cancel()).setOnCancelListener(dialog->cancel()).show(); else startCamera();}
    @Override public void onBackPressed(){cancel();}
    @Override protected void onResume(){super.onResume();resumed=true;startCamera();}
    /**
     * Releases the camera before super.onPause so another app can open it; onResume reopens it.
     */
    @Override protected void onPause(){resumed=false;stopCamera();super.onPause();}
    /**
     * Ensures the captured bitmap and camera are freed even when finishing without save or cancel.
     */
    @Override protected void onDestroy(){stopCamera();if(captured!=null){captured.recycle();captured=null;}super.onDestroy();}
    // Overlay that darkens everything outside the centered crop frame of the requested aspect ratio.
    private class Guide extends View { private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);Guide(){super(GuidedCameraActivity.this);}Rect cropRect(){int availableW=Math.max(2,preview.getWidth()-dp(20)),availableH=Math.max(2,preview.getHeight()-dp(20));int width=availableW,height=Math.max(2,(int)Math.round(width/aspect));if(height>availableH){height=availableH;width=Math.max(2,(int)Math.round(height*aspect));}int left=preview.getLeft()+(preview.getWidth()-width)/2,top=preview.getTop()+(preview.getHeight()-height)/2;return new Rect(left,top,left+width,top+height);}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);Rect frame=cropRect();paint.setStyle(Paint.Style.FILL);paint.setColor(0x99000000);canvas.drawRect(0,0,getWidth(),frame.top,paint);canvas.drawRect(0,frame.bottom,getWidth(),getHeight(),paint);canvas.drawRect(0,frame.top,frame.left,frame.bottom,paint);canvas.drawRect(frame.right,frame.top,getWidth(),frame.bottom,paint);paint.setColor(Color.WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));canvas.drawRect(frame,paint);}}}
