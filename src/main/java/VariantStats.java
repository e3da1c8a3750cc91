/**
 * The statistics record of one game variant (gs60sol4's `variantStats[23]`):
 * games played and won, the current and best winning streak, the total time of the won games and
 * the top-5 winning scores (highest first). Saved and loaded by gs60sol4's saveGlobals/loadGlobals.
 */
final class VariantStats {

    public int nameTextId;        // text id of the game name
    public int variantTextId;      // text id of the variant name, -1 = none
    public int groupId;     // game number 1..16
    public int groupRank;   // position within the game's variants
    public int groupCount;  // number of variants of the game
    public short played;
    public short won;
    public short streak;
    public short bestStreak;
    public int totalTime;   // seconds, summed over the won games
    public int[] records = new int[5];

    /**
     * Records a win with its score and time. The score enters the table below any equal score;
     * returns true when it made the table.
     */
    public boolean recordWin(int score, int secs) {
        played++;
        won++;
        streak++;
        if (streak > bestStreak) {
            bestStreak = streak;
        }
        totalTime += secs;
        int i = 0;
        // Equal scores stay above the new one. Example: with 90,80,80,70,60 a score of 80 gives i
        // = 3 and 90,80,80,80,70; a score of 60 or less gives i = 5 and no change.
        while (i < 5 && score <= records[i]) {
            i++;
        }
        if (i == 5) {
            return false;
        }
        // Shifting from the bottom copies each entry before it is overwritten; the old fifth score
        // drops out.
        for (int k = 4; k > i; k--) {
            records[k] = records[k - 1];
        }
        records[i] = score;
        return true;
    }

    /** Records a loss: it ends the winning streak. */
    public void recordLoss() {
        played++;
        streak = 0;
    }

    /**
     * Back to defaults (also the menu's statistics reset): no games, no time, and the filler table
     * 5..1, which any real win beats. records[0] is never 0 afterwards, which is how loadGlobals
     * tells a record that was never set.
     */
    public void clearStats() {
        played = 0;
        won = 0;
        streak = 0;
        bestStreak = 0;
        totalTime = 0;
        for (int i = 0; i < 5; i++) {
            // Fills the table with 5,4,3,2,1.
            records[i] = 5 - i;
        }
    }
}
