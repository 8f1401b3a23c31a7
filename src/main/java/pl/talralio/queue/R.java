package pl.talralio.queue;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int tlo_startu = 0x7f040062;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Kolejka = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int device_admin = 0x7f100000;

    public static int file_paths = 0x7f100001;

    public static int network_security_config = 0x7f100002;
  }
}
