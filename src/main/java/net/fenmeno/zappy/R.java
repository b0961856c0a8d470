package net.fenmeno.zappy;

public final class R {
   private R() {
   }

   public static final class color {
      public static int ic_launcher_background = 2131034207;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_foreground = 2131165328;
      public static int ic_zappy = 2131165337;

      private drawable() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_round = 2131558401;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131689500;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_Zappy = 2131755641;

      private style() {
      }
   }
}
