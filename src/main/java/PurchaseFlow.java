/**
 * Runs a paid-purchase dialog as a state machine advanced by each update call. States 0 and 1 show
 * the prompt for the current mode and wait for a key, state 2 waits for an SMS send to finish,
 * states 3 and 4 show success or failure, and state 5 handles a refusal. Each text is drawn
 * through TextPager, and resetLayout is called before any move to a state with different text,
 * because TextPager keeps its old pages otherwise. Success, failure and refusal all end by writing
 * GameCanvas fields as needed and setting state back to 0.
 */
public final class PurchaseFlow {
   /**
    * Chooses the prompt in messages and the branch taken on success or refusal; it must be set
    * before update runs from state 0.
    */
   static int mode = 0;
   /**
    * Current step of the dialog, 0 to 5; any other value makes update return without drawing.
    */
   static int state = 0;
   /**
    * One prompt per mode, so mode must be 0 to 6 or messages[mode] throws
    * ArrayIndexOutOfBoundsException.
    */
   static String[] messages = {"\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\u5373\u53ef\u6fc0\u6d3b\u6240\u6709\u5173\u5361\u5e76\u53ef\u4fdd\u5b58\u6e38\u620f\u3002\u9700\u53d1\u9001\u77ed\u4fe12\u6761\uff0c2\u5143/\u6761\uff0c\u5171\u8ba14\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u5373\u53ef\u83b7\u5f97200\u592a\u6781\u5e01\u3002\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u5373\u53ef\u63d0\u5347\u653b\u51fb\u529b2\u500d\u53ef\u53e0\u52a0\u3002\u9700\u53d1\u9001\u77ed\u4fe12\u6761\uff0c1\u5143/\u6761\uff0c\u5171\u8ba12\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u5373\u53ef\u63d0\u5347\u7ecf\u9a8c\u503c2\u500d\u53ef\u53e0\u52a0\u3002\u9700\u53d1\u9001\u77ed\u4fe12\u6761\uff0c1\u5143/\u6761\uff0c\u5171\u8ba12\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u5373\u53ef\u63d0\u5347\u9b54\u6cd5\u653b\u51fb2\u500d\u53ef\u53e0\u52a0\u3002\u9700\u53d1\u9001\u77ed\u4fe12\u6761\uff0c1\u5143/\u6761\uff0c\u5171\u8ba12\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u5373\u53ef\u539f\u5730\u590d\u6d3b\u5e76\u6062\u590d\u5168\u90e8\u72b6\u6001\u3002\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761\uff0c\u5171\u8ba12\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f",
         "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\u5373\u53ef\u7acb\u523b\u5347\u7ea7\u3002\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c1\u5143/\u6761\uff0c\u5171\u8ba11\u5143\uff0c\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u662f\u5426\u652f\u4ed8\uff1f"};

   public static void update() {
      switch(state) {
      case 0:
      case 1:
         // The text top is centred for a 150-pixel block: on a 320-pixel screen, (320 - 150) >> 1
         // = 85.
         TextPager.drawPage(GameCanvas.graphics, messages[mode], 16777215, 0, GameCanvas.screenHeight - 150 >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // Options appear only once the whole prompt is revealed; until then the method returns
         // without reading keys.
         if (TextPager.isPageDone()) {
            TextPager.drawOptions(GameCanvas.graphics, "是", "否");
         } else {
            return;
         }

         // Keys are read only in state 1, so the call on which the prompt finishes just moves 0 to
         // 1 and keys are checked from the next call on.
         if (state == 1) {
            if (GameCanvas.isKeyHeld(49184)) {
               // Key 49184 accepts. Modes 1 and 5 call send with 1 and mode 0 with 2, but mode 0
               // only while coinCount2 is below 400; every other case, including mode 0 with 400
               // or more, skips sending and goes straight to state 3.
               if (mode == 1) {
                  (new SmsSender()).send(1, "10690000", "SMS_BILLING_CODE");
                  state = 2;
                  TextPager.resetLayout(false);
               } else if (mode == 0 && GameCanvas.coinCount2 < 400) {
                  (new SmsSender()).send(2, "10690000", "SMS_BILLING_CODE");
                  state = 2;
                  TextPager.resetLayout(false);
               } else if (mode == 5) {
                  (new SmsSender()).send(1, "10690000", "SMS_BILLING_CODE");
                  state = 2;
                  TextPager.resetLayout(false);
               } else {
                  state = 3;
                  TextPager.resetLayout(false);
               }
            } else if (GameCanvas.isKeyHeld(65536)) {
               // Key 65536 refuses. The layout is not reset, so isPageDone in state 5 still sees
               // the finished prompt and acts on the next call.
               state = 5;
            }

            return;
         }

         state = 1;
         return;
      case 2:
         TextPager.drawPage(GameCanvas.graphics, "发送中。。", 16777215, 0, GameCanvas.screenHeight - 150 >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (TextPager.isPageDone()) {
            // The result is read only once SmsSender reports it is no longer sending; 0 leads to
            // state 3, anything else to state 4.
            if (!SmsSender.isSending()) {
               TextPager.resetLayout(false);
               if (SmsSender.getResult() == 0) {
                  state = 3;
               } else {
                  state = 4;
               }
            }
         }
         break;
      case 3:
         TextPager.drawPage(GameCanvas.graphics, "发送成功！", 16777215, 0, GameCanvas.screenHeight - 150 >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (TextPager.isPageDone()) {
            if (mode == 0) {
               GameCanvas.purchasePending = false;
               GameCanvas.autoRepeat = true;
               GameCanvas.coinCount2 -= 400;
               GameCanvas.gameState = 7;
               GameCanvas.stateTimer = 100;
            } else if (mode == 5) {
               // Copies playerStats[4] into [3] and [6] into [5], and clears gameOver before
               // returning to game state 7.
               SpriteManager.sprites[0].setState(0, 1);
               GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
               GameCanvas.playerStats[5] = GameCanvas.playerStats[6];
               GameCanvas.purchasePending = false;
               GameCanvas.gameState = 7;
               GameCanvas.gameOver = false;
            } else {
               // Mode 1 sells 200 coins (messages[1]).
               if (mode == 1) {
                  GameCanvas.coinCount2 += 200;
               }
               GameCanvas.gameState = 26;
               GameCanvas.shopResult = 0;
               GameCanvas.purchasePending = false;
            }

            // Runs after every success branch; state 0 and a fresh layout then prepare the dialog
            // for its next use.
            GameCanvas.saveMessageState();
            state = 0;
            TextPager.resetLayout(false);
         }
         break;
      case 4:
         TextPager.drawPage(GameCanvas.graphics, "发送失败！", 16777215, 0, GameCanvas.screenHeight - 150 >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (TextPager.isPageDone()) {
            // Mode is left unchanged, so state 0 shows the same prompt again.
            state = 0;
            TextPager.resetLayout(false);
         }
         break;
      case 5:
         if (TextPager.isPageDone()) {
            // Each mode returns to its own game state; the default branch leaves purchasePending
            // as it was.
            switch(mode) {
            case 0:
            case 6:
               GameCanvas.resumeGame();
               GameCanvas.purchasePending = false;
               state = 0;
               TextPager.resetLayout(false);
               break;
            case 1:
            case 2:
            case 3:
            case 5:
               GameCanvas.purchasePending = false;
               GameCanvas.gameState = 26;
               state = 0;
               TextPager.resetLayout(false);
               break;
            case 4:
               GameCanvas.purchasePending = false;
               GameCanvas.gameState = 7;
               state = 0;
               TextPager.resetLayout(false);
               break;
            default:
               state = 0;
               TextPager.resetLayout(false);
            }
         }
         break;
      default:
         return;
      }

   }
}
