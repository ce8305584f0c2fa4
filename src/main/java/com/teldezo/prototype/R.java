package com.teldezo.prototype;

public final class R {
  private R(){}
  public static final class color{public static int nooki_cream=0x7f010000;private color(){}}
  public static final class drawable{public static int nooki_logo=0x7f020000;public static int nooki_splash_background=0x7f020001;private drawable(){}}
  public static final class style{public static int AppTheme=0x7f030000;private style(){}}
}
