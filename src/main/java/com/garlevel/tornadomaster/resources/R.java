package com.garlevel.tornadomaster.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static final int network_security_config = 0x7f0e0001;
  }

  public static final class mipmap {
    private mipmap() {}
    public static final int notify_icon = 0x7f0a0002;
    public static final int notify_s = 0x7f0a0003;
  }

  public static final class color {
    private color() {}
    public static final int colorAccent = 0x7f04002e;

    /** Mintegral_nativex_sdk广告模块颜色的定义
 */
    public static final int mintegral_nativex_cta_txt_nor = 0x7f040061;
    public static final int mintegral_nativex_cta_txt_pre = 0x7f040062;
    public static final int mintegral_nativex_land_cta_bg_nor = 0x7f040063;
    public static final int mintegral_nativex_por_cta_bg_nor = 0x7f040064;
    public static final int mintegral_nativex_por_cta_bg_pre = 0x7f040065;
    public static final int mintegral_nativex_sound_bg = 0x7f040066;
  }
}
