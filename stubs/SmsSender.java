/**
 * Stand-in for the SMS billing service. It sends nothing and always answers unpaid: getResult is
 * non-zero unless a test sets result to 0 itself.
 */
public final class SmsSender {
   static int result = -1;

   public void send(int count, String number, String code) {
   }

   public static boolean isSending() {
      return false;
   }

   public static int getResult() {
      return result;
   }
}
