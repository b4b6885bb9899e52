/*
 * Approximates atan, integer and real powers, e^x, and natural and base-10 logarithms using only
 * arithmetic, floor and abs.
 */
package unnamed;

public final  class MathUtil {
   /**
    * Uses odd symmetry, and atan(x) = pi/2 - atan(1/x) for |x| > 1, so the polynomial only sees
    * 0..1. For example, atan(-2) becomes -(pi/2 - atan(0.5)).
    */
   public static double atan(double x) {
      double pi = 3.141592654;
      double x0 = x;
      double out = 1;
      if (x0 < 0) {
         out = -1;
      }
      x0 = Math.abs(x0);
      boolean y = false;
      if (x0 > 1) {
         y = true;
         x0 = 1 / x0;
      }
      double x2 = x0 * x0;
      x0 =
            x0 * (1 + x2 * (-0.3333314528 + x2
                  * (0.1999355085 + x2 * (-0.1420889944 + x2 * (0.1065626393 + x2 * (-0.0752896400
                        + x2 * (0.0429096138 + x2 * (-0.0161657367 + x2 * 0.0028662257))))))));
      if (y) {
         x0 = pi / 2 - x0;
      }
      x0 *= out;
      return x0;
   };

   public static double pow(double a, int b) {
      if (b == 0) {
         return 1.0;
      }
      if (b < 0) {
         return 1.0 / powLoop(a, -b);
      } else {
         return powLoop(a, b);
      }
   }

   /**
    * Square-and-multiply: for b = 5 (binary 101), r picks up a and a^4, giving a^5 in three loop
    * passes.
    */
   private static double powLoop(double a, int b) {
      double r = 1;
      for (double p = a; b != 0; b = b >> 1, p = p * p) {
         if ((b & 1) != 0) {
            r = r * p;
         }
      }
      return r;
   }

   public static double exp(double x) {
      if (x < 0) {
         return 1.0 / expFraction(-x);
      } else {
         return expFraction(x);
      }
   }

   /**
    * Splits x into an integer part i and a fraction y, taking e^i from pow and e^y from the Taylor
    * series until a term falls below about 1e-12. For example, 2.5 becomes e^2 times e^0.5.
    */
   private static double expFraction(double x) {
      double i = Math.floor(x);
      double y = x - i;
      double e = 2.718281828459045;
      double z = pow(e, (int)i);
      // series sum for e^y
      double s = 1;
      double t = 1;
      double j = 0;
      double r = 1;
      double n = 1;
      double epsilon = 0.000000000001;
      while ((int)Math.floor(t - epsilon) >= 0) {
         j += 1;
         r *= y;
         n *= j;
         t = r / n;
         s += t;
      }
      return s * z;
   }

   /**
    * Repeated multiplication. Returns 1 for n <= 0, and int overflow wraps silently.
    */
   public static int intPow(int x, int n) {
      int i;
      int r = 1;
      for (i = 0; i < n; i++) {
         r *= x;
      }
      return r;
   }

   public static double log10(double x) throws Exception {
      return ln(x) / ln(10);
   }

   public static double ln(double x) throws Exception {
      // Zero or negative input throws through Assert.check. Values below 1 use ln(x) = -ln(1/x).
      if (x <= 0) {
         Assert.check(false, "Internal error 200707180831");
      }
      if (x >= 1) {
         return lnPositive(x);
      } else {
         return -lnPositive(1 / x);
      }
   }

   /**
    * First scales x into [1, e), counting whole powers of e in j. It then finds the fraction bit
    * by bit: squaring x doubles its log, and whenever x reaches e the current bit m is added and x
    * is divided by e. This continues until m is below about 1e-12.
    */
   private static double lnPositive(double x) {
      double j = 0;
      double e = 2.718281828459045;
      while (x < 1) {
         x *= e;
         j -= 1;
      }
      while (x >= e) {
         x /= e;
         j += 1;
      }
      double y = 0;
      double m = 0.5;
      double epsilon = 0.000000000001;
      x *= x;
      while ((int)Math.floor(m - epsilon) >= 0) {
         if (x >= e) {
            y += m;
            x /= e;
         }
         m *= 0.5;
         x *= x;
      }
      return j + y;
   }
}
