package com.velsatia.ttalk;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_back = 2131165292;
    public static int ic_fore = 2131165293;
    public static int ic_stat = 2131165294;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class raw {
    private raw() {}

    public static int ding = 2131558400;
  }

  public static final class style {
    private style() {}

    public static int Talk = 2131689660;
  }

  public static final class xml {
    private xml() {}

    public static int net = 2131820544;
  }
}
