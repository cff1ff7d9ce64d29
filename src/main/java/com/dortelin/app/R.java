package com.dortelin.app;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Dortelin = 2131624202;

    private style() {}
  }
}
