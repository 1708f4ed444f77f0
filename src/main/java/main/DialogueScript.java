/*
 * Game state that shop grants change: one-time flags, eight title flags, mana and health with
 * fixed maxima of 50 and 100, and an item bag.
 */
package main;

public final class DialogueScript {
   static boolean fullSuccess = false;
   static boolean doubleDamage = false;
   static boolean hasSaved = false;
   static boolean[] titleUnlocked = new boolean[8];
   static int mp = 0;
   static int currentHp = 0;
   // count of each item id in the bag
   static int[] bag = new int[64];

   static void unlockTitle(int index) {
      titleUnlocked[index] = true;
   }

   static int getMaxMp() {
      return 50;
   }

   static int getMaxHp() {
      return 100;
   }

   static void addItem(int id, int count) {
      // The id must be within 0 to 63.
      bag[id] += count;
   }
}
