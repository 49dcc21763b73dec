/*
 * Runs one boxing bout on a 176 by 220 canvas. The constructor picks the fighter rows, the mode
 * flags and Rocky.g_difficulty. setupFight loads both animation tables, and resetFight starts a
 * staged resource load that update drives one stage per tick before a StoryScene takes over, or
 * play starts at once in survival. After that, each update tick advances the intro, timers and
 * particles, then updateAnim and updateFacing, the player's updateState, the opponent's
 * updateOpponent and updateAI with the queue from chooseMoves, and finally tryPlayerHit and
 * tryOpponentHit. Both sides share slideX, which scrolls the ring and sends a fighter to the ropes
 * at ±44, and playerSubTimer, which times both idle bobs. The drawn flag pairs each logic step
 * with one paint, and endRound writes the result into Rocky's statics and picks the next screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Driven from outside through update, paint and handleKey. One instance lives in
 * Rocky.g_fightScreen for a single bout. endRound or the quit path in handleKey closes it and sets
 * that field to null.
 */
public final class FightScreen extends BaseCanvas {

    /**
     * Palette files applied to ring.png: entry 0 in survival, Rocky.g_pr_stage / 2 in story mode.
     * The table is reached only when the bout is not training and the opponent is not fighter 3.
     * In story mode that leaves the odd stages 1 to 11, giving indexes 0 to 5.
     */
    private static final String[] fightFiles = { "fight_1.act", "fight_2.act", "fight_ex.act", "fight_34.act",
            "fight_5.act", "fight_5.act" };

    /**
     * One row per opponentFighter (0 to 6), read by loadPendingImage in column pairs of image and
     * palette: columns 0/1 feed image slot 0, 2/3 slot 3, 4/5 slot 1, 6/7 slot 2 and 8/9 slot 4.
     * An empty palette name loads the image without a palette. An empty image name in column 8
     * leaves slot 4 null, and paintOpponent then skips that part.
     */
    private static final String[][] opponentParts = {
            { "R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "",
                    "", "" },
            { "C_BODY.png", "c_bbody.act", "C_ARM.png", "c_barm.act", "C_LEG.png", "c_bleg.act", "C_HEAD.png", "",
                    "", "" },
            { "C_BODY.png", "i_bbody.act", "C_ARM.png", "i_barm.act", "C_LEG.png", "i_bleg.act", "I_HEAD.png", "",
                    "", "" },
            { "R_BODY.png", "t_cbody.act", "R_COAT.png", "t_coat.act", "R_LEG.png", "t_cleg.act", "T_HEAD.png", "",
                    "", "" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "t_arm.act", "R_LEG.png", "t_tleg.act", "R_HEAD.png",
                    "t_head.act", "r_gear.png", "t_gear.act" },
            { "R_BODY.png", "a_body.act", "R_ARM.png", "a_tarm.act", "R_LEG.png", "a_tleg.act", "A_HEAD.png", "",
                    "r_gear.png", "a_gear.act" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "",
                    "" } };

    /**
     * Same column layout as opponentParts, one row per playerFighter (0 to 11). Rows 7, 8 and 9
     * list the same files as opponentParts rows 0, 1 and 2. Rows 3 and 11 name r_hat.png with an
     * empty palette column, so it loads as a plain image.
     */
    private static final String[][] playerParts = {
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "usa_leg.act", "R_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "usa_leg.act", "R_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "r_cbody.act", "R_COAT.png", "r_coat.act", "R_LEG.png", "r_cleg.act", "R_HEAD.png", "",
                    "r_hat.png", "" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_tleg.act", "R_HEAD.png", "",
                    "r_gear.png", "r_gear.act" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_tleg.act", "R_HEAD.png", "",
                    "r_gear.png", "r_gear.act" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "", "",
                    "" },
            { "C_BODY.png", "c_bbody.act", "C_ARM.png", "c_barm.act", "C_LEG.png", "c_bleg.act", "C_HEAD.png", "", "",
                    "" },
            { "C_BODY.png", "i_bbody.act", "C_ARM.png", "i_barm.act", "C_LEG.png", "i_bleg.act", "I_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "usa_leg.act", "T_HEAD.png", "", "",
                    "" },
            { "R_BODY.png", "r_cbody.act", "R_COAT.png", "r_coat.act", "R_LEG.png", "r_cleg.act", "R_HEAD.png", "",
                    "r_hat.png", "" }, };

    /**
     * Horizontal nudge subtracted from the player's base x of 118 in paintPlayer, indexed by
     * playerFighter. Rows 8 and 9 hold -2, which moves those fighters 2 px right instead of left.
     */
    private static final int[] playerShifts = { 2, 2, 2, 2, 2, 2, 2, 2, -2, -2, 2, 2 };

    /**
     * Horizontal nudge added to the opponent's base x of 58 in paintOpponent, indexed by
     * opponentFighter; fighters 1 and 2 use -2.
     */
    private static final int[] opponentShifts = { 2, -2, -2, 2, 2, 2, 2 };

    /**
     * Ring tile map of 8 rows by 27 columns of 13 px tiles (351 by 104 px), used when the bout is
     * not training and the opponent is not fighter 3. paintBackground reads each byte as a tile
     * number on a sheet 16 tiles wide.
     */
    private static final byte[][] tileGridA = {
            { 0, 0, 1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8, 9, 10, 11, 0, 0, 0, 0, 12, 13, 14, 15, 0, 0 },
            { 0, 0, 16, 17, 18, 19, 0, 0, 0, 0, 20, 21, 22, 23, 24, 25, 26, 0, 0, 0, 0, 27, 28, 29, 30, 0, 0 },
            { 0, 0, 31, 32, 33, 34, 0, 0, 0, 0, 35, 36, 37, 38, 39, 40, 41, 0, 0, 0, 0, 42, 43, 44, 45, 0, 0 },
            { 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47,
                    46 },
            { 48, 49, 48, 49, 50, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 51, 49, 48, 49,
                    48 },
            { 52, 53, 54, 55, 56, 57, 58, 59, 60, 57, 58, 59, 60, 57, 58, 59, 60, 57, 58, 59, 60, 57, 61, 62, 63, 64,
                    65 },
            { 66, 67, 68, 69, 70, 71, 72, 73, 74, 71, 72, 73, 74, 71, 72, 73, 74, 71, 72, 73, 74, 71, 75, 76, 77, 78,
                    79 },
            { 80, 81, 82, 83, 84, 85, 86, 87, 88, 85, 86, 87, 88, 85, 86, 87, 88, 85, 86, 87, 88, 85, 89, 90, 91, 92,
                    93 } };

    /**
     * Tile map for training bouts (gym.png), with the same 8 by 27 shape but read on a sheet 15
     * tiles wide. For example, tile 101 is column 11, row 6, so source x 143 and y 78.
     */
    private static final byte[][] tileGridB = {
            { 0, 1, 2, 3, 4, 5, 6, 5, 5, 7, 8, 0, 0, 0, 0, 0, 9, 10, 0, 0, 6, 0, 11, 12, 13, 14, 0 },
            { 15, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 15, 15, 15, 15, 15, 25, 26, 22, 27, 20, 28, 29, 30, 15, 15,
                    15 },
            { 31, 32, 33, 32, 34, 35, 36, 37, 38, 31, 32, 32, 32, 32, 31, 32, 32, 32, 34, 35, 36, 37, 38, 31, 32, 32,
                    32 },
            { 101, 39, 40, 102, 41, 42, 43, 44, 45, 39, 39, 101, 39, 52, 39, 39, 39, 39, 41, 42, 43, 44, 45, 39, 39,
                    101, 39 },
            { 46, 39, 47, 39, 48, 49, 50, 51, 101, 39, 39, 39, 39, 102, 39, 39, 39, 101, 53, 49, 50, 51, 54, 55, 56,
                    57, 58 },
            { 59, 60, 61, 62, 63, 66, 66, 66, 66, 64, 65, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 67, 68, 69, 70,
                    71 },
            { 72, 73, 74, 75, 76, 79, 79, 79, 79, 77, 78, 79, 79, 79, 79, 80, 81, 79, 79, 79, 79, 79, 82, 83, 84, 85,
                    86 },
            { 87, 88, 89, 90, 91, 92, 92, 92, 92, 92, 92, 92, 92, 92, 93, 94, 95, 92, 92, 92, 92, 92, 96, 97, 98, 99,
                    100 } };

    /**
     * Tile map for opponent fighter 3 outside training (street.png), also decoded with 15 tiles
     * per sheet row; zero entries draw tile 0 of the sheet.
     */
    private static final byte[][] tileGridC = {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0 },
            { 4, 4, 4, 4, 4, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 10, 0, 0, 0, 0 },
            { 11, 11, 11, 11, 11, 11, 5, 12, 13, 0, 14, 15, 0, 0, 16, 0, 0, 17, 18, 19, 20, 21, 22, 23, 14, 15, 0 },
            { 24, 25, 26, 11, 11, 11, 5, 27, 28, 0, 29, 30, 0, 0, 31, 0, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42 },
            { 43, 44, 45, 46, 11, 11, 47, 48, 49, 0, 0, 0, 0, 0, 50, 0, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61 },
            { 62, 63, 64, 65, 66, 11, 67, 68, 69, 0, 0, 0, 0, 0, 70, 0, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81 },
            { 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 92, 92, 92, 93, 92, 94, 95, 96, 97, 98, 99, 100, 101, 102,
                    103, 104 } };

    /**
     * Player move lengths in 125 ms units. Moves 0 to 20 read [move / 3][move % 3], and moves 22
     * and 23 read [7][1]. setMove turns the value into playerMoveTimer, and updateAnim divides the
     * same product by the animation's frame count. For example, move 4 reads row 1, column 1,
     * value 1, so it lasts 125 ms; move 3 reads 3, so 375 ms.
     */
    private static final byte[][] moveTimings = {
            { 1, 1, 2 },
            { 3, 1, 2 },
            { 4, 1, 2 },
            { 2, 1, 2 },
            { 1, 1, 2 },
            { 2, 1, 2 },
            { 1, 4, 1 },
            { 1, 3, 1 } };

    /**
     * Lengths in 125 ms units for player moves 24 to 39, read at index move - 24. Move 32 reads
     * entry 8, giving 1000 ms, which setMove also copies into playerSubTimer.
     */
    private static final byte[] hitTimings = { 5, 4, 4, 4, 4, 6, 6, 6, 8, 3, 3, 1, 5, 2, 2, 2 };

    /**
     * Opponent counterpart of moveTimings, one 8 by 3 block per opponentIndex; all seven blocks
     * hold equal values. Opponent moves 22 and 23 read [7][1], which is 2, so they last 250 ms,
     * shorter than the player's 375 ms for the same moves.
     */
    private static final byte[][][] frameTimings = {
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } },
            { { 1, 1, 2 }, { 2, 1, 2 }, { 4, 1, 2 }, { 2, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 }, { 1, 5, 1 }, { 1, 2, 1 } } };

    /**
     * Opponent lengths in 125 ms units for moves 24 to 39 at index move - 24, one row per
     * opponentIndex, all rows equal. setMove times moves 24, 29, 35 and 36 another way, but
     * updateFacing still divides these values by the frame count to pace moves 24 to 34.
     */
    private static final byte[][] attackTimings = {
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 },
            { 4, 10, 3, 3, 3, 12, 6, 6, 8, 3, 3, 1, 4, 2, 2, 2 } };

    /**
     * Per-move sprite offsets, one entry per move number 0 to 39: row 0 holds x and row 1 holds y
     * for each animation frame. updateAnim negates x for the mirrored player, and updateFacing
     * uses it as is for the opponent. While the player is in moves 18 to 20, their x values are
     * added to the opponent's offset instead. A frame index past a row's end throws and is
     * swallowed by the surrounding catch.
     */
    private static final byte[][][] moveDeltas = {
            { { -3, 4 }, { 0, 0 } },
            { { 10 }, { 0 } },
            { { 6, 0 }, { 0, 0 } },
            { { -1, 12 }, { 0, 0 } },
            { { 18 }, { 0 } },
            { { 15, 12, 5, 0 }, { 0, 0, 0, 0 } },
            { { -3, 2, 2 }, { 0, 0, 0 } },
            { { 5 }, { 0 } },
            { { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } },
            { { -3, 4 }, { 0, 0 } },
            { { 10 }, { 0 } },
            { { 6, 0 }, { 0, 0 } },
            { { -1, 6 }, { 0, 0 } },
            { { 10 }, { 0 } },
            { { 7, 5, 2, 0 }, { 0, 0, 0, 0 } },
            { { -3, 2 }, { 0, 0 } },
            { { 5 }, { 0 } },
            { { 3, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } },
            { { -5 }, { 0 } },
            { { -12, -22, -32 }, { 1, 3, 1 } },
            { { -5 }, { 0 } },
            { { -2 }, { 0 } },
            { { -5 }, { 0 } },
            { { -5 }, { 0 } },
            { { 0, 0 }, { 0, 0 } },
            { { 0, 0, 0 }, { 0, 0, 0 } },
            { { -2, -4, -5, -4, -2 }, { 0, 0, 0, 0, 0 } },
            { { -2, -3, -4, -3, -2 }, { 0, 0, 0, 0, 0 } },
            { { -2, -5, -7, -5, -2 }, { 0, 0, 0, 0, 0 } },
            { { -4, 0, 4, 0, -1 }, { 1, 2, 3, 2, 1 } },
            { { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } },
            { { -2, -6, -15, -25, -50 }, { 5, 15, 25, 35, 50 } },
            { { -25, 0 }, { 25, 5 } },
            { { 9, 9, 9 }, { 0, 0, 0 } },
            { { 9, 9, 9 }, { 0, 0, 0 } },
            { { -75, -75 }, { 75, 75 } },
            { { 0, 0 }, { 0, 0 } },
            { { -3 }, { 0, 0, 0, 0, 0 } },
            { { -3 }, { 0, 0, 0, 0, 0 } },
            { { -3 }, { 0, 0, 0, 0, 0 } } };

    /**
     * Opponent behaviour numbers, one row per opponentIndex; the code reads these columns. Columns
     * 6 and 8 split queued types 0 and 1, and column 10 is the chance of type 2 at full guard.
     * Column 12 is the chance an idle opponent reacts to a player attack, and column 14 splits
     * that reaction between move 18 and moves 22/23. Column 15 divided by 4 is the chance to leave
     * moves 37 and 38. Columns 17 and 18 give the idle time range in 125 ms units, and columns 19
     * and 20 the range for the number of queued attacks.
     */
    private static final byte[][] moveStats = {
            { 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 45, 100, 60, 70, 50, 5, 10, 1, 2 },
            { 0, 0, 0, 0, 0, 0, 50, 70, 50, 30, 30, 10, 40, 70, 40, 80, 60, 3, 9, 2, 3 },
            { 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 3, 8, 3, 4 },
            { 0, 0, 0, 0, 0, 0, 30, 70, 70, 30, 60, 0, 20, 0, 70, 60, 30, 3, 8, 3, 4 },
            { 0, 0, 0, 0, 0, 0, 30, 70, 20, 20, 90, 90, 50, 50, 20, 90, 70, 5, 11, 4, 5 },
            { 0, 0, 0, 0, 0, 0, 30, 50, 70, 50, 30, 20, 20, 30, 90, 70, 20, 2, 6, 4, 5 },
            { 0, 0, 0, 0, 0, 0, 70, 80, 30, 20, 50, 50, 20, 60, 50, 60, 50, 5, 11, 1, 2 } };

    /**
     * Opening numbers per opponentIndex. setupOpponent adds column 1 to 100 for health and uses
     * column 2 as power for the three damage values. For example, row 2 gives 175 health and
     * damage 7, 8 and 14 for opponentStaminaA, B and C.
     */
    private static final byte[][] startStats = {
            { 60, 50, 20 },
            { 70, 20, 30 },
            { 30, 75, 80 },
            { 30, 75, 80 },
            { 20, 100, 90 },
            { 40, 70, 90 },
            { 20, 20, 20 } };

    /**
     * Maps a move number (0 to 39) to an animation index in the .anm data. For moves up to 9,
     * setOpponentTurn may read entry move + 9 instead as an alternative. For example, move 1 uses
     * animation 1, or animation 4 through entry 10. Move 24 maps to 0, the index that triggers the
     * idle bob.
     */
    private static final byte[] nextMoveTable = { 0, 1, 2, 6, 7, 8, 18, 19, 20, 3, 4, 5,
            6, 7, 8, 18, 19, 20, 12, 12, 12, 9, 10, 9, 0, 0, 17, 15, 13, 23, 14, 16, 22,
            0, 0, 22, 11, 24, 26, 25 };

    /**
     * Source rectangles {x, y, w, h} on the slot 0 image for rocky.anm fighters, one per slot 0
     * frame number; playerPoseFrames[0] or playerFrameSets[0] points here.
     */
    private static final int[][] idlePoseBoxes = {
            { 292, 27, 20, 28 },
            { 74, 24, 25, 29 },
            { 99, 24, 24, 29 },
            { 254, 0, 27, 27 },
            { 48, 22, 26, 29 },
            { 168, 26, 28, 28 },
            { 231, 0, 23, 27 },
            { 182, 0, 23, 26 },
            { 110, 0, 20, 24 },
            { 90, 0, 20, 24 },
            { 157, 0, 25, 25 },
            { 196, 26, 26, 28 },
            { 248, 27, 23, 28 },
            { 123, 24, 24, 29 },
            { 20, 21, 28, 31 },
            { 281, 0, 29, 27 },
            { 29, 0, 27, 21 },
            { 130, 0, 27, 24 },
            { 0, 0, 29, 17 },
            { 271, 27, 21, 28 },
            { 147, 25, 21, 29 },
            { 222, 27, 26, 28 },
            { 205, 0, 26, 26 },
            { 56, 0, 34, 22 } };

    /**
     * One row per slot 0 frame of rocky.anm. Entries 0 and 1 are the anchor subtracted from the
     * fighter's base point to place slot 0. Each pair 2p, 2p + 1 is where part p (1 to 4)
     * attaches. paintPlayer and paintEffect read it as playerPoseOffsets; paintOpponent and
     * paintEffect read it as frameOffsets.
     */
    private static final int[][] idlePoseOffsets = {
            { 13, 27, -10, 0, 2, -24, -6, -22, 2, -24 },
            { 10, 28, -7, 0, 6, -25, -7, -23, 6, -25 },
            { 14, 28, -10, 0, 3, -25, -8, -23, 3, -25 },
            { 16, 26, -5, 0, -8, -22, 8, -15, -8, -22 },
            { 13, 27, -11, 0, 2, -23, -11, -21, 2, -23 },
            { 10, 27, -6, 0, 6, -27, 17, -23, 6, -27 },
            { 11, 26, -6, 0, 3, -22, 6, -17, 3, -22 },
            { 15, 24, -9, 1, -2, -20, -12, -18, -2, -20 },
            { 11, 23, -10, 0, 1, -21, -3, -17, 1, -21 },
            { 11, 23, -10, 0, 1, -20, 1, -17, 1, -20 },
            { 11, 23, -9, 1, 4, -20, 1, -17, 4, -20 },
            { 14, 27, -9, 0, -4, -26, -7, -19, -4, -26 },
            { 18, 27, -9, 0, -9, -26, -18, -23, -9, -26 },
            { 14, 27, -3, 1, -3, -26, 1, -22, -3, -26 },
            { 13, 28, 1, 2, -1, -26, 6, -24, -1, -26 },
            { 22, 22, -5, 4, -16, -20, -19, -13, -16, -20 },
            { 12, 20, -11, 0, 10, -17, 3, -13, 10, -17 },
            { 11, 23, -11, -2, 4, -19, -3, -16, 4, -19 },
            { 12, 16, -12, -3, 7, -11, -2, -11, 7, -11 },
            { 15, 27, -10, 0, -4, -26, -15, -23, -4, -26 },
            { 10, 28, -3, 0, 2, -26, 6, -21, 2, -26 },
            { 10, 27, -6, 0, 1, -27, 10, -24, 1, -27 },
            { 5, 25, -5, -1, 16, -20, 18, -13, 16, -20 },
            { 3, 20, -3, -3, 22, -11, 10, -4, 22, -11 } };

    /**
     * Default slot 2 rectangles. The player uses them in story mode except at stage 9, and in
     * survival for fighter 6 and the default case. Opponent fighter 6 uses them, and so does
     * fighter 4 below stage 12.
     */
    private static final int[][] idleFrameBoxes = {
            { 55, 15, 16, 18 },
            { 0, 28, 17, 19 },
            { 0, 0, 15, 9 },
            { 38, 14, 17, 18 },
            { 31, 0, 18, 13 },
            { 49, 0, 18, 14 },
            { 17, 31, 17, 19 },
            { 34, 32, 17, 19 },
            { 17, 13, 21, 18 },
            { 68, 33, 16, 20 },
            { 1, 9, 16, 19 },
            { 15, 0, 16, 9 },
            { 67, 0, 17, 15 },
            { 51, 33, 17, 19 },
            { 71, 15, 17, 17 } };

    /**
     * Pivot {x, y} inside each idleFrameBoxes rectangle, subtracted from the attach point the body
     * table gives for slot 2.
     */
    private static final int[][] idleFrameOffsets = {
            { 5, 14 },
            { 5, 16 },
            { 5, 8 },
            { 5, 14 },
            { 11, 12 },
            { 10, 12 },
            { 12, 14 },
            { 4, 14 },
            { 0, 11 },
            { 8, 17 },
            { 12, 14 },
            { 8, 7 },
            { 1, 4 },
            { 6, 14 },
            { 3, 13 } };

    /**
     * Slot 1 rectangles for every rocky.anm fighter on both sides.
     */
    private static final int[][] punchPoseBoxes = {
            { 156, 9, 18, 10 },
            { 77, 9, 21, 10 },
            { 137, 9, 19, 10 },
            { 56, 9, 21, 10 },
            { 129, 0, 20, 9 },
            { 169, 0, 21, 9 },
            { 73, 0, 17, 9 },
            { 41, 0, 16, 9 },
            { 191, 9, 21, 9 },
            { 57, 0, 16, 9 },
            { 118, 9, 19, 10 },
            { 190, 0, 21, 9 },
            { 21, 0, 20, 8 },
            { 149, 0, 20, 9 },
            { 35, 9, 21, 11 },
            { 0, 0, 21, 7 },
            { 174, 9, 17, 10 },
            { 90, 0, 19, 9 },
            { 109, 0, 20, 9 },
            { 98, 9, 20, 10 },
            { 11, 8, 24, 11 } };

    /**
     * Pivot {x, y} inside each punchPoseBoxes rectangle, subtracted from the slot 1 attach point.
     */
    private static final int[][] punchPoseOffsets = {
            { 2, 1 },
            { 4, 1 },
            { 3, 1 },
            { 4, 1 },
            { 5, 0 },
            { 6, 0 },
            { 2, 1 },
            { 2, 0 },
            { 3, 0 },
            { 1, 0 },
            { 4, 2 },
            { 1, 3 },
            { 1, 4 },
            { 1, 0 },
            { 2, 0 },
            { 11, 3 },
            { 2, 1 },
            { 1, 1 },
            { 5, 0 },
            { 7, 0 },
            { 2, 0 } };

    /**
     * Slot 3 rectangles for rocky.anm fighters other than those set to blockBoxes: opponents 0, 4,
     * 5 and 6, story players other than fighter 3, and survival fighters 6, 7 and 10.
     */
    private static final int[][] kickPoseBoxes = {
            { 64, 62, 34, 25 },
            { 127, 86, 67, 28 },
            { 145, 62, 45, 24 },
            { 98, 62, 47, 24 },
            { 87, 18, 37, 21 },
            { 163, 0, 43, 19 },
            { 174, 19, 50, 19 },
            { 119, 0, 44, 18 },
            { 92, 0, 27, 18 },
            { 124, 19, 50, 20 },
            { 57, 39, 25, 23 },
            { 0, 87, 37, 26 },
            { 0, 0, 41, 15 },
            { 190, 62, 34, 24 },
            { 194, 86, 30, 30 },
            { 37, 87, 53, 27 },
            { 0, 17, 56, 22 },
            { 29, 62, 35, 25 },
            { 0, 39, 57, 22 },
            { 41, 0, 51, 17 },
            { 90, 87, 37, 28 },
            { 82, 39, 34, 23 },
            { 116, 39, 39, 23 },
            { 155, 39, 51, 23 },
            { 56, 17, 31, 22 } };

    /**
     * Pivot {x, y} for each kickPoseBoxes rectangle.
     */
    private static final int[][] kickPoseOffsets = {
            { 8, 4 },
            { 9, 11 },
            { 10, 5 },
            { 38, 11 },
            { 11, 5 },
            { 4, 10 },
            { 20, 8 },
            { 15, 4 },
            { 13, 1 },
            { 18, 5 },
            { 6, 8 },
            { 10, 18 },
            { 10, 7 },
            { 5, 4 },
            { 4, 5 },
            { 19, 5 },
            { 14, 9 },
            { 6, 5 },
            { 21, 6 },
            { 16, 5 },
            { 2, 3 },
            { 22, 10 },
            { 26, 7 },
            { 33, 14 },
            { 7, 10 } };

    /**
     * Slot 0 rectangles for club.anm, used by player fighters 8 and 9 and opponent fighters 1 and
     * 2.
     */
    private static final int[][] clubPoseBoxes = {
            { 178, 31, 24, 34 },
            { 73, 26, 28, 34 },
            { 101, 27, 27, 34 },
            { 202, 31, 30, 33 },
            { 225, 0, 29, 31 },
            { 254, 0, 35, 31 },
            { 128, 29, 25, 34 },
            { 260, 31, 28, 33 },
            { 314, 32, 25, 33 },
            { 197, 0, 28, 31 },
            { 170, 0, 27, 31 },
            { 339, 32, 25, 33 },
            { 232, 31, 28, 33 },
            { 288, 31, 26, 33 },
            { 328, 0, 34, 32 },
            { 109, 0, 30, 27 },
            { 75, 0, 34, 26 },
            { 139, 0, 31, 29 },
            { 0, 0, 38, 20 },
            { 153, 31, 25, 34 },
            { 19, 25, 25, 35 },
            { 44, 25, 29, 34 },
            { 289, 0, 39, 31 },
            { 38, 0, 37, 25 } };

    /**
     * Body layout for club.anm, with the same meaning as idlePoseOffsets. Entries 8 and 9 are zero
     * in every row, so slot 4 sits at the base point, moved only by its own pivot and the frame's
     * dx and dy.
     */
    private static final int[][] clubPoseOffsets = {
            { 14, 33, -13, 0, 4, -29, 1, -24, 0, 0 },
            { 13, 33, -12, 0, 6, -28, -4, -24, 0, 0 },
            { 14, 33, -12, 0, 4, -28, -2, -22, 0, 0 },
            { 14, 32, -3, 0, -8, -30, 10, -23, 0, 0 },
            { 14, 29, -13, 1, 7, -25, -7, -16, 0, 0 },
            { 9, 30, -8, -1, 8, -30, 21, -25, 0, 0 },
            { 15, 32, -9, 1, 1, -28, 4, -21, 0, 0 },
            { 19, 32, -13, -1, -9, -29, -14, -24, 0, 0 },
            { 15, 32, -12, 0, -1, -27, -5, -21, 0, 0 },
            { 6, 29, -5, 1, 11, -24, 11, -18, 0, 0 },
            { 16, 29, -14, 0, 3, -26, -1, -19, 0, 0 },
            { 16, 32, -11, 0, 0, -30, -8, -26, 0, 0 },
            { 22, 29, -12, 1, -9, -27, -17, -22, 0, 0 },
            { 10, 32, -4, 0, -3, -32, 8, -28, 0, 0 },
            { 15, 31, 1, 0, -1, -31, 13, -26, 0, 0 },
            { 25, 24, -7, 2, -15, -22, -15, -13, 0, 0 },
            { 17, 24, -14, 1, 11, -20, 4, -15, 0, 0 },
            { 15, 27, -12, 1, 3, -26, -4, -21, 0, 0 },
            { 9, 19, -9, -4, 12, -15, 5, -11, 0, 0 },
            { 17, 33, -12, -2, -5, -32, -11, -25, 0, 0 },
            { 11, 33, -2, 1, 4, -33, 5, -27, 0, 0 },
            { 12, 33, -7, 0, -1, -33, 13, -28, 0, 0 },
            { 10, 30, -9, -1, 18, -28, 22, -17, 0, 0 },
            { 4, 24, -3, -2, 26, -13, 15, -4, 0, 0 } };

    /**
     * Slot 2 rectangles for player fighter 8 and opponent fighter 1. Entry 3 is a 1 by 1 rectangle
     * with a zero pivot.
     */
    private static final int[][] clubSwingBoxes = {
            { 107, 0, 16, 21 },
            { 91, 19, 16, 22 },
            { 31, 0, 17, 14 },
            { 0, 0, 1, 1 },
            { 16, 0, 15, 14 },
            { 48, 0, 17, 15 },
            { 26, 14, 16, 23 },
            { 10, 14, 16, 23 },
            { 86, 0, 21, 19 },
            { 42, 15, 17, 22 },
            { 107, 21, 17, 21 },
            { 1, 0, 15, 12 },
            { 65, 0, 21, 18 },
            { 75, 19, 16, 22 },
            { 59, 18, 16, 22 } };

    /**
     * Pivot {x, y} for each clubSwingBoxes rectangle.
     */
    private static final int[][] clubSwingOffsets = {
            { 4, 15 },
            { 2, 16 },
            { 4, 12 },
            { 0, 0 },
            { 3, 12 },
            { 9, 13 },
            { 11, 16 },
            { 3, 14 },
            { 1, 9 },
            { 10, 18 },
            { 15, 13 },
            { 7, 10 },
            { 2, 4 },
            { 4, 15 },
            { 3, 16 } };

    /**
     * Slot 1 rectangles for club.anm fighters on both sides.
     */
    private static final int[][] clubHitBoxes = {
            { 165, 10, 20, 12 },
            { 67, 10, 26, 12 },
            { 115, 0, 24, 10 },
            { 238, 11, 26, 11 },
            { 188, 0, 26, 10 },
            { 185, 10, 27, 11 },
            { 214, 0, 22, 11 },
            { 50, 0, 21, 10 },
            { 139, 0, 24, 10 },
            { 0, 0, 20, 9 },
            { 71, 0, 22, 10 },
            { 93, 10, 25, 12 },
            { 142, 10, 23, 12 },
            { 236, 0, 25, 11 },
            { 212, 11, 26, 11 },
            { 20, 0, 30, 9 },
            { 93, 0, 22, 10 },
            { 118, 10, 24, 12 },
            { 163, 0, 25, 10 },
            { 40, 10, 27, 12 },
            { 6, 9, 34, 13 } };

    /**
     * Pivot {x, y} for each clubHitBoxes rectangle.
     */
    private static final int[][] clubHitOffsets = {
            { 1, 2 },
            { 5, 2 },
            { 5, 0 },
            { 5, 1 },
            { 6, 1 },
            { 8, 0 },
            { 3, 0 },
            { 3, 0 },
            { 6, 0 },
            { 1, 1 },
            { 3, 0 },
            { 2, 2 },
            { 3, 4 },
            { 3, 2 },
            { 5, 2 },
            { 14, 3 },
            { 4, 0 },
            { 4, 3 },
            { 7, 0 },
            { 9, 1 },
            { 6, 1 } };

    /**
     * Slot 3 rectangles for club.anm fighters on both sides.
     */
    private static final int[][] guardPoseBoxes = {
            { 193, 47, 28, 29 },
            { 118, 49, 75, 28 },
            { 53, 107, 47, 33 },
            { 0, 107, 53, 31 },
            { 207, 23, 37, 24 },
            { 153, 0, 86, 23 },
            { 69, 23, 58, 26 },
            { 153, 23, 54, 24 },
            { 211, 76, 33, 29 },
            { 53, 49, 65, 27 },
            { 40, 21, 29, 27 },
            { 186, 107, 40, 36 },
            { 0, 0, 43, 18 },
            { 102, 77, 41, 31 },
            { 127, 23, 26, 26 },
            { 156, 107, 30, 36 },
            { 100, 108, 56, 33 },
            { 0, 18, 40, 27 },
            { 95, 0, 58, 23 },
            { 43, 0, 52, 21 },
            { 55, 76, 47, 31 },
            { 143, 77, 36, 30 },
            { 7, 76, 48, 31 },
            { 0, 48, 53, 27 },
            { 179, 77, 32, 30 } };

    /**
     * Pivot {x, y} for each guardPoseBoxes rectangle.
     */
    private static final int[][] guardPoseOffsets = {
            { 7, 6 },
            { 15, 11 },
            { 12, 12 },
            { 39, 11 },
            { 13, 14 },
            { 35, 10 },
            { 23, 13 },
            { 18, 8 },
            { 16, 6 },
            { 24, 9 },
            { 6, 8 },
            { 9, 18 },
            { 14, 10 },
            { 10, 9 },
            { 6, 7 },
            { 6, 5 },
            { 19, 13 },
            { 7, 6 },
            { 14, 7 },
            { 16, 8 },
            { 11, 8 },
            { 21, 9 },
            { 36, 13 },
            { 30, 16 },
            { 10, 16 } };

    /**
     * Slot 3 rectangles for player fighter 3 in story mode, the survival default case and opponent
     * fighter 3.
     */
    private static final int[][] blockBoxes = {
            { 127, 45, 33, 26 },
            { 60, 45, 67, 25 },
            { 16, 18, 43, 25 },
            { 234, 22, 47, 24 },
            { 148, 0, 37, 21 },
            { 94, 0, 54, 18 },
            { 229, 0, 50, 21 },
            { 185, 0, 44, 21 },
            { 279, 0, 27, 22 },
            { 319, 23, 49, 23 },
            { 306, 0, 26, 23 },
            { 160, 45, 37, 26 },
            { 0, 0, 43, 16 },
            { 59, 18, 35, 25 },
            { 329, 46, 30, 33 },
            { 234, 47, 55, 28 },
            { 0, 43, 60, 25 },
            { 197, 45, 37, 27 },
            { 125, 21, 57, 24 },
            { 43, 0, 51, 18 },
            { 289, 47, 40, 30 },
            { 332, 0, 34, 23 },
            { 281, 23, 38, 24 },
            { 182, 21, 52, 24 },
            { 94, 18, 31, 25 } };

    /**
     * Pivot {x, y} for each blockBoxes rectangle.
     */
    private static final int[][] blockOffsets = {
            { 8, 5 },
            { 9, 9 },
            { 10, 6 },
            { 38, 12 },
            { 11, 6 },
            { 15, 10 },
            { 20, 10 },
            { 15, 7 },
            { 13, 6 },
            { 18, 7 },
            { 7, 8 },
            { 10, 18 },
            { 10, 8 },
            { 5, 5 },
            { 5, 7 },
            { 19, 4 },
            { 13, 11 },
            { 7, 8 },
            { 21, 8 },
            { 16, 6 },
            { 2, 6 },
            { 22, 10 },
            { 26, 8 },
            { 34, 14 },
            { 7, 13 } };

    /**
     * Slot 4 rectangles for player fighter 3 in story mode and the survival default case;
     * opponents never use them.
     */
    private static final int[][] dodgeBoxes = {
            { 60, 18, 20, 18 },
            { 40, 35, 19, 20 },
            { 0, 0, 18, 14 },
            { 40, 17, 20, 18 },
            { 37, 0, 17, 17 },
            { 54, 0, 18, 17 },
            { 59, 36, 20, 20 },
            { 0, 35, 20, 19 },
            { 19, 17, 21, 18 },
            { 79, 36, 17, 21 },
            { 2, 14, 17, 19 },
            { 18, 0, 19, 14 },
            { 20, 35, 20, 19 },
            { 80, 18, 20, 18 },
            { 72, 0, 20, 18 } };

    /**
     * Pivot {x, y} for each dodgeBoxes rectangle.
     */
    private static final int[][] dodgeOffsets = {
            { 7, 17 },
            { 7, 19 },
            { 8, 13 },
            { 7, 17 },
            { 9, 16 },
            { 9, 16 },
            { 13, 19 },
            { 7, 18 },
            { 0, 13 },
            { 10, 20 },
            { 13, 18 },
            { 9, 13 },
            { 0, 7 },
            { 7, 17 },
            { 3, 17 } };

    /**
     * Slot 4 rectangles for every opponent, which setupOpponent assigns after its switch, and for
     * the other player setups.
     */
    private static final int[][] shadowBoxes = {
            { 0, 42, 16, 15 },
            { 0, 16, 16, 12 },
            { 9, 0, 13, 6 },
            { 16, 57, 16, 15 },
            { 17, 6, 15, 6 },
            { 0, 6, 17, 10 },
            { 0, 57, 16, 15 },
            { 0, 72, 16, 15 },
            { 16, 16, 16, 12 },
            { 15, 87, 17, 15 },
            { 16, 42, 16, 15 },
            { 0, 0, 9, 4 },
            { 20, 28, 12, 14 },
            { 16, 72, 16, 15 },
            { 3, 28, 17, 14 } };

    /**
     * Pivot {x, y} for each shadowBoxes rectangle.
     */
    private static final int[][] shadowOffsets = {
            { 5, 12 },
            { 5, 11 },
            { 5, 5 },
            { 5, 12 },
            { 8, 5 },
            { 9, 8 },
            { 11, 11 },
            { 5, 12 },
            { 0, 8 },
            { 8, 14 },
            { 12, 12 },
            { 5, 3 },
            { 0, 4 },
            { 5, 12 },
            { 3, 10 } };

    /**
     * Slot 2 rectangles for the story player at stage 9 outside training, survival fighter 7 and
     * opponent fighters 0 and 5.
     */
    private static final int[][] duckBoxes = {
            { 45, 29, 15, 17 },
            { 11, 9, 14, 17 },
            { 14, 0, 14, 9 },
            { 30, 30, 15, 17 },
            { 42, 0, 14, 14 },
            { 28, 0, 14, 13 },
            { 15, 30, 15, 17 },
            { 1, 47, 15, 18 },
            { 25, 14, 18, 16 },
            { 16, 47, 15, 18 },
            { 31, 47, 14, 18 },
            { 0, 0, 14, 9 },
            { 43, 14, 17, 15 },
            { 45, 46, 15, 17 },
            { 0, 26, 15, 17 } };

    /**
     * Pivot {x, y} for each duckBoxes rectangle.
     */
    private static final int[][] duckOffsets = {
            { 5, 13 },
            { 4, 14 },
            { 5, 8 },
            { 5, 13 },
            { 7, 13 },
            { 7, 11 },
            { 9, 13 },
            { 5, 13 },
            { 0, 9 },
            { 8, 15 },
            { 12, 13 },
            { 7, 7 },
            { 1, 4 },
            { 5, 13 },
            { 3, 13 } };

    /**
     * Slot 2 rectangles for player fighter 9 and opponent fighter 2. Entry 3 is a 1 by 1 rectangle
     * with a zero pivot.
     */
    private static final int[][] throwBoxes = {
            { 32, 14, 15, 20 },
            { 66, 34, 16, 22 },
            { 15, 0, 16, 14 },
            { 0, 0, 1, 1 },
            { 1, 0, 14, 14 },
            { 47, 0, 20, 15 },
            { 36, 35, 15, 21 },
            { 51, 35, 15, 21 },
            { 16, 34, 20, 20 },
            { 16, 14, 16, 20 },
            { 0, 14, 16, 20 },
            { 31, 0, 16, 14 },
            { 62, 15, 22, 19 },
            { 47, 15, 15, 20 },
            { 0, 34, 16, 20 } };

    /**
     * Pivot {x, y} for each throwBoxes rectangle.
     */
    private static final int[][] throwOffsets = {
            { 6, 18 },
            { 1, 16 },
            { 6, 13 },
            { 0, 0 },
            { 5, 12 },
            { 13, 13 },
            { 14, 17 },
            { 3, 16 },
            { 0, 11 },
            { 9, 17 },
            { 14, 14 },
            { 6, 12 },
            { 2, 4 },
            { 6, 18 },
            { 3, 16 } };

    /**
     * Slot 2 rectangles for survival fighter 10, opponent fighter 3, and opponent fighter 4 from
     * stage 12 on.
     */
    private static final int[][] specialBoxes = {
            { 4, 9, 16, 18 },
            { 0, 27, 16, 18 },
            { 0, 0, 16, 9 },
            { 16, 30, 17, 18 },
            { 37, 14, 19, 15 },
            { 32, 0, 17, 14 },
            { 0, 67, 17, 19 },
            { 17, 67, 17, 19 },
            { 18, 48, 21, 18 },
            { 39, 48, 17, 18 },
            { 2, 48, 16, 19 },
            { 16, 0, 16, 9 },
            { 20, 14, 17, 16 },
            { 33, 30, 17, 18 },
            { 34, 66, 19, 19 } };

    /**
     * Pivot {x, y} for each specialBoxes rectangle.
     */
    private static final int[][] specialOffsets = {
            { 4, 14 },
            { 4, 15 },
            { 5, 8 },
            { 4, 14 },
            { 11, 14 },
            { 9, 12 },
            { 11, 14 },
            { 4, 14 },
            { 0, 11 },
            { 10, 15 },
            { 12, 14 },
            { 8, 7 },
            { 1, 4 },
            { 6, 14 },
            { 6, 14 } };

    /**
     * Sweat particle frames on hitSparkImage (cflash.png) as {x, y, w, h}; paintBackground selects
     * one through sweatFrames.
     */
    private static final int[][] hitRects = {
            { 3, 0, 5, 5 },
            { 0, 14, 15, 15 },
            { 7, 5, 9, 9 },
            { 0, 0, 3, 3 } };

    /**
     * Point subtracted from a particle's stored position, so each hitRects frame is drawn around
     * that point.
     */
    private static final int[][] hitRectOffsets = {
            { 2, 2 },
            { 7, 7 },
            { 4, 4 },
            { 1, 1 } };

    /**
     * Frame order for a sweat particle. The -1 entry ends the sequence, and update then calls
     * randomizeSweat to restart the particle at a new place. A negative counter means the particle
     * has not started and is not drawn.
     */
    private static final int[][] sweatFrames = {
            { 0, 1, 2, 3, -1 } };

    /**
     * Effect frames on sweatImage (SWEAT.png) as {x, y, w, h}, drawn by paintEffect.
     */
    private static final int[][] effectRects = {
            { 0, 0, 7, 6 },
            { 17, 0, 17, 11 },
            { 7, 0, 10, 9 },
            { 31, 13, 21, 16 },
            { 34, 0, 15, 13 },
            { 7, 11, 24, 20 } };

    /**
     * Point subtracted from the effect position for each effectRects frame.
     */
    private static final int[][] effectOffsets = {
            { 6, 4 },
            { 16, 6 },
            { 9, 4 },
            { 20, 8 },
            { 12, 7 },
            { 23, 11 } };

    /**
     * Two effectRects frames for each of the three effect ids that setMove picks with randomInt(0,
     * 2), each ended by -1. update advances one frame per tick and clears effectId when it reaches
     * -1, so an effect is drawn for two ticks.
     */
    private static final int[][] hitEffectFrames = {
            { 0, 1, -1 },
            { 2, 3, -1 },
            { 4, 5, -1 } };

    /**
     * Clock glyphs on clockImage. paintClock indexes entries 0 to 9 by digit value and draws entry
     * 10 between the minutes and the tens digit.
     */
    private static final int[][] digitRects = {
            { 1, 8, 6, 8 },
            { 3, 0, 4, 8 },
            { 0, 32, 6, 8 },
            { 6, 32, 6, 8 },
            { 6, 16, 6, 8 },
            { 7, 0, 5, 8 },
            { 0, 16, 6, 8 },
            { 7, 8, 5, 8 },
            { 6, 24, 6, 8 },
            { 0, 24, 6, 8 },
            { 0, 0, 3, 6 } };

    /**
     * Name plate rectangles on nameImage, picked in paintHud from opponentFighter + 1 and from
     * playerFighter - 6.
     */
    private static final int[][] roundRects = {
            { 25, 0, 31, 8 },
            { 56, 0, 32, 8 },
            { 158, 0, 39, 8 },
            { 0, 0, 25, 8 },
            { 88, 0, 34, 8 },
            { 122, 0, 36, 8 } };

    /**
     * Frames of bellImage drawn centred at x 88; comboIndexTable supplies the index.
     */
    private static final int[][] medalRects = {
            { 0, 0, 14, 14 },
            { 14, 0, 24, 14 },
            { 38, 0, 30, 14 },
            { 68, 0, 36, 14 } };

    /**
     * Bell frame sequences. Row 0 is a single resting frame, and row 1 is the six-frame sequence
     * started by setting comboRow to 1. Each row ends with -1, where paintHud goes back to row 0,
     * column 0.
     */
    private static final int[][] comboIndexTable = {
            { 0, -1 },
            { 1, 2, 3, 3, 2, 1, -1 } };

    /**
     * Glyph rectangles on textImage, reached only through numberIndexTable.
     */
    private static final int[][] numberRects = {
            { 66, 16, 54, 16 },
            { 120, 16, 32, 16 },
            { 106, 0, 21, 16 },
            { 0, 0, 6, 16 },
            { 0, 48, 76, 16 },
            { 54, 32, 65, 16 },
            { 12, 16, 54, 16 },
            { 0, 32, 54, 16 },
            { 76, 48, 76, 16 },
            { 6, 0, 10, 16 },
            { 16, 0, 10, 16 },
            { 26, 0, 10, 16 },
            { 96, 0, 10, 16 },
            { 86, 0, 10, 16 },
            { 76, 0, 10, 16 },
            { 66, 0, 10, 16 },
            { 56, 0, 10, 16 },
            { 46, 0, 10, 16 },
            { 36, 0, 10, 16 } };

    /**
     * Maps a logical glyph number to a numberRects entry; each row holds one entry followed by -1.
     * paintCountdown uses 0 to 9 for the down-count, with 0 and 9 side by side for the capped
     * value, and roundIndex for the round number. It uses 11, 10, 12 and 13 for endKind 0 to 3, 16
     * and 14 in the intro, and 12 for a survival knockdown.
     */
    private static final int[][] numberIndexTable = {
            { 10, -1 },
            { 11, -1 },
            { 12, -1 },
            { 13, -1 },
            { 14, -1 },
            { 15, -1 },
            { 16, -1 },
            { 17, -1 },
            { 18, -1 },
            { 9, -1 },
            { 1, -1 },
            { 2, -1 },
            { 4, -1 },
            { 5, -1 },
            { 6, -1 },
            { 3, -1 },
            { 0, -1 },
            { 7, -1 },
            { 8, -1 } };

    /**
     * Background sheet: gym.png in training, street.png for opponent 3, otherwise ring.png
     * recoloured with a fightFiles palette. While it is null, paintBackground only clears the
     * screen to black.
     */
    private Image ringImage;

    /**
     * Three flag frames stacked vertically, drawn only over the ring sheet.
     */
    private Image flagsImage;

    /**
     * Sheet for sweat particles (cflash.png).
     */
    private Image hitSparkImage;

    /**
     * Glyph sheet for paintCountdown, which draws nothing while it is null.
     */
    private Image textImage;

    private Image bellImage;

    /**
     * Two 11 px rows as paintHud reads them: row 0 is the fill and row 1 the backdrop, 52 px wide.
     */
    private Image lifeBarsImage;

    /**
     * Four equal rows: row 3 is the empty guard bar and row 2 the normal fill. A full guard cycles
     * through rows 0 to 2 with blinkPhase.
     */
    private Image subBarsImage;

    private Image clockImage;

    private Image nameImage;

    /**
     * Knockdown lamp sheet (sparlgt.png) in two halves, the second used for lit lamps. It is
     * loaded only for training and story stage 13.
     */
    private Image sparkImage;

    /**
     * Player part images by slot 0 to 4. The slot number is the part number in the .anm frames,
     * and a null slot is skipped when painting.
     */
    private Image[] playerPartImages = new Image[5];

    /**
     * Opponent part images by slot, with the same rules as playerPartImages.
     */
    private Image[] opponentPartImages = new Image[5];

    /**
     * Per slot, the source rectangles for the player's part frames.
     */
    private int[][][] playerPoseFrames = new int[5][][];
    /**
     * For slots 1 to 4, the pivot pairs for the player's part frames. paintPlayer reads them
     * alongside playerPoseFrames; slot 0 stays empty because slot 0 uses playerPoseOffsets
     * instead.
     */
    private int[][][] opponentPoseFrames = new int[5][][];

    /**
     * Body layout table (10 ints per slot 0 frame) for the player's .anm data.
     */
    private int[][] playerPoseOffsets;

    /**
     * Per slot, the source rectangles for the opponent's part frames.
     */
    private int[][][] playerFrameSets = new int[5][][];

    /**
     * For slots 1 to 4, the pivot pairs for the opponent's part frames.
     */
    private int[][][] opponentFrameSets = new int[5][][];

    /**
     * Body layout table for the opponent, with the same shape as playerPoseOffsets.
     */
    private int[][] frameOffsets;

    /**
     * The player's .anm data as returned by loadAnimFile, one byte array per animation index; null
     * if the file failed to load.
     */
    private byte[][] playerAnim;

    /**
     * Scratch rows that decodeFrame fills for the frame being drawn, {frame, layer, dx, dy} in the
     * first four bytes of each part's row. paintEffect reads rows 0 and 2 as the last paint left
     * them.
     */
    private byte[][] playerAnimFrames;

    private byte[][] opponentAnim;

    private byte[][] opponentAnimFrames;

    private Image sweatImage;

    /**
     * Key code of the last key press. update replays it each tick as a repeat event until a
     * release or a pause clears it; 0 means no key.
     */
    private int pendingKey;

    /**
     * Presses counted while the player is in rope moves 36 and up. updateState escapes the ropes
     * when a 1 to 100 roll is at or below it, so every press raises the per-tick escape chance.
     */
    private int mashCount;

    /**
     * Set by a rope escape. update then steps slideX back inside ±30 by 2 per tick and clears this
     * flag once it is there.
     */
    private boolean knockedBack;

    /**
     * Ring position shared by both fighters, clamped to ±44 by setMove. Hits on the player raise
     * it and hits on the opponent lower it. At +44 an idle player, or at -44 an idle opponent, is
     * switched to rope move 36. paintBackground scrolls by it.
     */
    private short slideX;

    private boolean effectOnPlayer;

    /**
     * Index into hitEffectFrames, or -1 when no effect is running; paint calls paintEffect only
     * when it is not -1.
     */
    private int effectId;

    private byte effectFrame;

    /**
     * Row in opponentParts and the key for every per-opponent switch (0 to 6).
     */
    private int opponentFighter;

    /**
     * Row in playerParts (0 to 11) and the key for the survival switch in setupPlayer.
     */
    private int playerFighter;

    /**
     * True from the first second of the intro until the bell; it switches paintCountdown to the
     * intro glyphs.
     */
    private boolean introPlaying;

    /**
     * Toggled on every paint. A life bar at or below 20 percent of max is drawn only on the paints
     * where its flag is set, so it blinks.
     */
    private boolean flashLeft;

    private boolean flashRight;

    private boolean sweatActive;

    /**
     * Number of live sweat particles, set to 1, 2 or 4 by spawnSweat.
     */
    private byte sweatCount;

    /**
     * Per particle frame counter into sweatFrames[0]. Negative values delay the start, and they
     * are not drawn.
     */
    private int[] sweatX = new int[4];

    /**
     * Per particle x position on screen, 0 to 176.
     */
    private int[] sweatY = new int[4];

    /**
     * Per particle y offset added to 50, from 50 to 85.
     */
    private int[] sweatDelay = new int[4];

    /**
     * Consecutive landed move-1 or move-10 strikes. At 3 the next UP press starts move 9, and
     * handleHit sets the count back to 1.
     */
    private byte comboCount;

    /**
     * Damage of player moves 1 and 10. staminaStepA is the damage of move 4 and staminaStepB that
     * of move 7.
     */
    private int playerStamina;

    private int staminaStepA;

    private int staminaStepB;

    /**
     * Training counters fed by strikes and hits. update converts every 3 power points, 6 speed
     * points or 4 health points into one stat step.
     */
    private byte powerPoints;

    private byte speedPoints;

    private byte healthPoints;

    /**
     * Working copies of Rocky's power, speed and health, raised during training and written back
     * by endRound.
     */
    private byte statPower;

    private byte statSpeed;

    private byte statHealth;

    /**
     * Current player move number (0 to 39). The number selects the timings, offsets and, through
     * nextMoveTable, the animation.
     */
    private int playerMove;

    /**
     * Time left in the current player move, in ms; updateState changes the move when it reaches 0.
     */
    private int playerMoveTimer;

    private int playerHealth;

    /**
     * Total damage the player has dealt this bout, counted before the stage 9 zeroing. finishRound
     * and shouldCounter compare it with playerDamageTaken.
     */
    private short playerDamage;

    private byte playerHits;

    private byte playerGuardCount;

    private byte[] hitFlags = new byte[3];

    /**
     * Player knockdowns counted by turnAround; nextRound resets it, and three of them end a
     * training or stage 13 bout.
     */
    private byte playerKnockdowns;

    /**
     * Counts updateAnim ticks spent in move 19; slideX moves only on the first of them.
     */
    private byte tauntCount;

    /**
     * Remaining time of the 6000 ms hold in move 29. When it runs out while holding, the player
     * regains some health.
     */
    private short holdTimer;

    private boolean holding;

    /**
     * Time in ms during which UP, DOWN and FIRE presses are ignored. It is set to cooldownTicks
     * after moves 0, 3, 6 and 9, and raised by 125 when a strike meets an opponent in 22 or 23.
     */
    private int recoveryTimer;

    /**
     * Recovery length from speed: (90 - speed) × 8 ms, never below 0. Speed 50 gives 320 ms.
     */
    private int cooldownTicks;

    private byte playerAnimIndex;

    private int playerFrame;

    /**
     * Remainder in ms not yet spent on a frame step, carried to the next tick.
     */
    private int playerFrameTicks;

    private int playerOffsetX = 0;

    private short playerOffsetY = 0;

    /**
     * Difficulty row into startStats, moveStats, frameTimings and attackTimings.
     */
    private int opponentIndex;

    /**
     * Damage of opponent strikes: A for moves 1 and 10, B for 4 and 13, C for 7 and 16.
     */
    private int opponentStaminaA;

    private int opponentStaminaB;

    private int opponentStaminaC;

    private int playerMaxHealth;

    private int opponentMaxHealth;

    /**
     * Idle time range in 125 ms units, from moveStats columns 17 and 18.
     */
    private byte idleMin;
    private byte idleMax;

    private int opponentMove;

    private int opponentMoveTimer;

    private int opponentHealth;

    /**
     * Total damage the opponent has dealt to the player this bout.
     */
    private short playerDamageTaken;

    private byte opponentKnockdowns;

    /**
     * Queued opponent move types, each started as type × 3. The 18 slots cover the longest
     * scripted sequence.
     */
    private byte[] queuedMoves = new byte[18];

    /**
     * Queue length; 0 means empty, which makes playNextMove fall back to idleMove.
     */
    private int queuedMoveCount;

    /**
     * Next queue slot. In the scripted story rounds, a value above 0 also locks the player's UP
     * and DOWN keys.
     */
    private byte queueIndex;

    private byte opponentTauntCount;

    private short opponentHoldTimer;

    private boolean opponentHolding;

    private byte opponentAnimIndex;

    private int opponentFrame;

    private int opponentFrameTicks;

    private short opponentOffsetX = 0;

    private short opponentOffsetY = 0;

    /**
     * Position in comboIndexTable. update raises comboCol every tick, and paintHud wraps it back
     * at -1 or when it goes out of range.
     */
    private byte comboRow;

    private byte comboCol;

    /**
     * When true, update does only the training stat conversion, and paint draws at most the ring.
     */
    private boolean paused;

    /**
     * Mode flags set by the constructor: mode 1 is training, mode 2 survival, and any other value
     * the story fight.
     */
    private boolean training;

    private boolean survival;

    /**
     * Round time in ms as the clock shows it. update lowers it by 3 × dt, so 180000 on the clock
     * lasts 60 s of play.
     */
    private int roundTimer;

    /**
     * Stops the round clock and makes handleHit ignore attacks. It is set during the intro, after
     * a knockdown and at the end, and cleared at the bell and when a fighter gets up.
     */
    private boolean timerStopped;

    /**
     * Idle bob timer for the player, also read and reset by the opponent's bob in updateFacing.
     * setMove zeroes it for some moves and sets it to the move time for move 32.
     */
    private int playerSubTimer;

    /**
     * Time in ms since a fighter entered move 35; the down-count glyph is finishTimer / 1000.
     */
    private int finishTimer;

    /**
     * Round number from 0 in story mode. Training and survival start at 8 and keep it, because
     * their clock never runs down.
     */
    private byte roundIndex;

    /**
     * Time in ms into the round intro, held at 4000 once the bell rings; updateAI keeps the
     * opponent idle until then.
     */
    private int introTimer;

    /**
     * Set by endFight: the downed fighter will not get up, and the bout ends when its move 35 runs
     * out.
     */
    private boolean finishReady;

    private boolean roundOver;

    /**
     * Time in ms since the end began. Values of 3000 or more mean no end is showing, and endRound
     * runs when it climbs back to 3000.
     */
    private int endTimer;

    /**
     * -1 before any end, 0 when set by endFight, 2 or 3 when set by finishRound. It selects the
     * end banner and is passed to spawnSweat.
     */
    private int endKind;

    /**
     * Makes the clock read 0 once finishRound has run.
     */
    private boolean roundEnded;

    /**
     * Cycles 0, 1, 2, advancing by one each tick; it selects the subBars row of a full guard bar.
     */
    private int blinkPhase;

    /**
     * x of the scrolling message, restarted at 176 by showMessage and lowered 10 px per paint.
     */
    private short messageX;

    /**
     * String index shown by paintFloatingText, or -1 for none.
     */
    private int messageId;

    private boolean reactionArmed;

    private boolean reactionFired;

    /**
     * Turns on paintMessage from the first second of the intro until the bell.
     */
    private boolean showMessage;

    private int messageFrames;

    /**
     * Guard meter from 0 to 100. Landed hits move 12 points, and reaching the hold moves 20. At
     * 100, FIRE can start move 6 and the bar blinks.
     */
    private byte playerGuard;

    /**
     * Opponent guard meter from 0 to 100. At 100, chooseMoves may queue type 2 and the bar blinks.
     */
    private byte opponentGuard;

    /**
     * Set after each logic step and cleared by paint, so update advances the fight at most once
     * per paint.
     */
    private boolean drawn = false;

    /**
     * How far the ring scroll was held back at its edge. Both fighters subtract it from their x,
     * so they keep moving after the background stops.
     */
    private int shakeOffset = 0;

    /*
     * Animation file: part limit, version byte (must be 1) and animation count,
     * then per animation a 4-byte header, one layout byte and one running offset
     * per part, and the raw frame data.
     */
    private static byte[][] loadAnimFile(String path, int count) {
        try {
            // String's class loads the resource by absolute path. A missing file makes
            // getResourceAsStream return null, the first read then throws, and the catch returns
            // null.
            InputStream resource = path.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            byte numParts = in.readByte();
            byte bufferSize = in.readByte();
            short numFrames = in.readShort();
            // Rejects more than 16 parts, a version byte other than 1, or a count other than the
            // caller expects, so a mismatched file yields null rather than a short table.
            if (numParts > 16)
                return null;
            if (bufferSize != 1)
                return null;
            if (numFrames != count)
                return null;
            byte[][] result = new byte[numFrames][];
            if (null == result)
                return null;
            for (int i = 0; i < numFrames; i++)
                result[i] = null;
            // Each animation has 4 header bytes, one layout byte per part, then its frames. The
            // array keeps that order and adds one running start offset per part after the layout
            // bytes.
            for (int i = 0; i < numFrames; i++) {
                byte numDataRuns = in.readByte();
                byte numRuns = in.readByte();
                byte frameSize = in.readByte();
                byte dataSize = in.readByte();
                // Size is 4 header bytes, two bytes per part and frameCount × frameSize data
                // bytes. For example, 5 parts and 6 frames of 12 bytes give 4 + 10 + 72 = 86.
                result[i] = new byte[4 + numRuns + numRuns
                        + numDataRuns * frameSize];
                if (null == result[i]) {
                    return null;
                }
                byte[] frame = result[i];
                // Byte 0 is the frame count, which updateAnim divides the move time by. Byte 1 is
                // the part count, byte 2 the bytes per frame, and byte 3 the highest layer, which
                // the paint loops run up to.
                frame[0] = numDataRuns;
                frame[1] = numRuns;
                frame[2] = frameSize;
                frame[3] = dataSize;
                // A part's layout byte is also how many bytes it takes in a frame, so the offsets
                // are running sums. For example, layouts 4, 2 and 1 give offsets 0, 4 and 6.
                byte runningOffset = 0;
                for (int j = 0; j < numRuns; j++) {
                    frame[4 + j + numRuns] = runningOffset;
                    frame[4 + j] = in.readByte();
                    runningOffset += frame[4 + j];
                }
                // Frame data is copied raw after the offsets; decodeFrame locates each part in it
                // with those offsets.
                in.readFully(frame, 4 + numRuns + numRuns, numDataRuns
                        * frameSize);
            }
            in.close();
            return result;
        } catch (java.lang.Exception e) {
            // Any read failure, including a file that ends early, gives null for the whole table.
            return null;
        }
    }

    /* Unpacks one frame into dest: per part the image frame, layer, x and y shift. */
    private static void decodeFrame(byte[][] src, int animIndex,
            int frameNumber, byte[][] dest) {
        byte[] frame = src[animIndex];
        byte frameSize = frame[2];
        byte runCount = frame[1];
        // Start of the requested frame's bytes, past the header, layout and offset bytes and
        // frameNumber whole frames. For example, 5 parts, 12 bytes per frame and frame 2 give 4 +
        // 5 + 5 + 24 = 38.
        int dataStart = 4 + runCount + runCount + frameNumber
                * frameSize;
        // Only the first runCount rows of dest are written; other rows keep what an earlier frame
        // left there.
        for (int r = 0; r < runCount; r++) {
            byte[] out = dest[r];
            byte layout = frame[4 + r];
            int base = dataStart + frame[4 + runCount + r];
            // Byte 0 is the image frame number; -1 makes the paint code skip the part.
            out[0] = frame[base];
            // Layouts with bit 0 clear (2 and 4) carry a layer byte; the odd layouts draw on layer
            // 0.
            if (0 == (layout & 0x01)) {
                out[1] = frame[base + 1];
            } else
                out[1] = 0;
            // Layout 3 stores dx and dy right after the frame byte, and layout 4 after the layer
            // byte; other layouts have no shift. For example, layout 4 at base 20 reads frame
            // f[20], layer f[21], dx f[22] and dy f[23].
            if (3 == layout) {
                out[2] = frame[base + 1];
                out[3] = frame[base + 2];
            } else if (4 == layout) {
                out[2] = frame[base + 2];
                out[3] = frame[base + 3];
            } else {
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    /**
     * Returns header byte 3 of an animation; the paint methods draw layers 0 up to this value
     * inclusive.
     */
    private static int getDuration(byte[][] data, int stateIndex) {
        return data[stateIndex][3];
    }

    /**
     * Returns header byte 1, the number of parts each frame of that animation describes.
     */
    private static int getPartCount(byte[][] data, int stateIndex) {
        return data[stateIndex][1];
    }

    /**
     * Unpausing also calls Rocky.g_canvas.resumeCanvas; pausing only sets the flag that update and
     * paint check.
     */
    @Override
    public final void setPaused(final boolean flag) {
        paused = flag;
        if (!paused)
            Rocky.g_canvas.resumeCanvas();
    }

    /**
     * Returns false for survival bouts and true for training and story bouts.
     */
    @Override
    public final boolean isAlive() {
        return !survival;
    }

    /**
     * Sets up the side choice and difficulty only. The caller then runs setupFight with
     * Rocky.g_difficulty, resetFight and open, as endRound does for the next survival fight.
     */
    public FightScreen(int mode) {
        // The bounds 0, 0, 176, 220 match the clip rectangle that every paint method resets to.
        setBounds(null, 0, 0, 0, 176, 220, 0);
        // Stats are copied so training can raise them during the bout and endRound can decide how
        // much to keep.
        statSpeed = Rocky.g_pr_speed;
        statHealth = Rocky.g_pr_health;
        statPower = Rocky.g_pr_power;
        // Mode 1 is training: fighter 4 for stages 0 to 5 and 10 to 13, fighter 5 otherwise, on
        // both sides.
        if (mode == 1) {
            switch (Rocky.g_pr_stage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                case 12:
                case 13:
                    opponentFighter = 4;
                    break;
                default:
                    opponentFighter = 5;
                    break;
            }
            playerFighter = opponentFighter;
            training = true;
            survival = false;
        } else if (mode == 2) {
            // Survival starts from the last opponent, so the loop keeps drawing until it gets a
            // different index from 0 to 3.
            opponentFighter = Rocky.g_lastOpponent;
            while (opponentFighter == Rocky.g_lastOpponent) {
                opponentFighter = Rocky.randomInt(0, 3);
            }
            Rocky.g_lastOpponent = (byte) opponentFighter;
            playerFighter = Rocky.g_survivalFighter;
            // Replaces an opponent numbered playerFighter - 7 with fighter 6. For playerFighter 7,
            // 8 and 9, that opponent would load the same parts as the player.
            if (opponentFighter == playerFighter - 7) {
                opponentFighter = 6;
            }
            training = false;
            survival = true;
        } else {
            // Story mode: each opponent covers a pair of odd stages, and the even stages and stage
            // 13 get fighter 3.
            switch (Rocky.g_pr_stage) {
                case 1:
                case 3:
                    opponentFighter = 0;
                    break;
                case 5:
                case 7:
                    opponentFighter = 1;
                    break;
                case 9:
                case 11:
                    opponentFighter = 2;
                    break;
                default:
                    opponentFighter = 3;
                    break;
            }
            playerFighter = opponentFighter;
            // At story stage 9 the player takes row 7. training and survival still hold their
            // default false values here, so only the stage decides.
            if (Rocky.g_pr_stage == 9 && !training && !survival) {
                playerFighter = 7;
            }
            training = false;
            survival = false;
        }
        // The difficulty is the row later used as opponentIndex. Outside survival it follows the
        // stage pair, with row 6 for training at stages 0 and 1. In survival it follows the
        // opponent, and stages past 13 keep 0.
        Rocky.g_difficulty = 0;
        if (!survival) {
            switch (Rocky.g_pr_stage) {
                case 0:
                case 1:
                    Rocky.g_difficulty = (byte) (training ? 6 : 0);
                    break;
                case 2:
                case 3:
                    Rocky.g_difficulty = 1;
                    break;
                case 4:
                case 5:
                    Rocky.g_difficulty = 2;
                    break;
                case 6:
                case 7:
                    Rocky.g_difficulty = 3;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    Rocky.g_difficulty = 4;
                    break;
                case 12:
                case 13:
                    Rocky.g_difficulty = 5;
                    break;
                default:
                    break;
            }
        } else {
            switch (opponentFighter) {
                case 0:
                    Rocky.g_difficulty = 1;
                    break;
                case 1:
                    Rocky.g_difficulty = 2;
                    break;
                case 2:
                    Rocky.g_difficulty = 4;
                    break;
                default:
                    Rocky.g_difficulty = 5;
                    break;
            }
        }
        // Stays paused until resetFight clears it; update skips loading while paused.
        paused = true;
        // Registers for timer ticks with 125, the same value update caps its tick at.
        GameCanvas.addTimer(this, 125);
    }

    /**
     * Starts a bout. Loading stage 0 makes the following update ticks load resources, and outcome
     * 3 stays unless an end writes another.
     */
    public final void resetFight() {
        Rocky.g_loadingStage = 0;
        // Outcome 3 is the default; endRound treats it as leaving to a menu.
        Rocky.g_fightOutcome = 3;
        paused = false;
        sweatActive = false;
        effectId = -1;
        introPlaying = false;
        timerStopped = true;
        finishReady = false;
        roundOver = false;
        // endTimer 3000 means no end banner, and endKind -1 and messageId -1 mean nothing to show.
        endTimer = 3000;
        endKind = -1;
        messageId = -1;
        messageFrames = 0;
        showMessage = false;
        comboRow = 0;
        comboCol = 0;
        // Story rounds count from 0. Training and survival use 8, and their clock never reaches
        // nextRound, but the value still feeds the move 35 timer, shouldCounter and spawnSweat.
        if (!training && !survival) {
            roundIndex = 0;
        } else {
            roundIndex = 8;
        }
        // Both guard meters start half full.
        opponentGuard = 50;
        playerGuard = 50;
    }

    private void prepareRound() {
        // The scripted story rounds. At stage 5, round 2 refills both health bars and every
        // opponent strike deals a seventh of the player's max health. At stage 9, round 0 it deals
        // a sixteenth. Both start with the opponent's guard full and the player's empty.
        if (Rocky.g_pr_stage == 5 && roundIndex == 2) {
            opponentHealth = opponentMaxHealth;
            playerHealth = playerMaxHealth;
            opponentStaminaA = playerMaxHealth / 7;
            opponentStaminaB = playerMaxHealth / 7;
            opponentStaminaC = playerMaxHealth / 7;
            opponentGuard = 100;
            playerGuard = 0;
        } else if (Rocky.g_pr_stage == 9 && roundIndex == 0) {
            opponentStaminaA = playerMaxHealth / 16;
            opponentStaminaB = playerMaxHealth / 16;
            opponentStaminaC = playerMaxHealth / 16;
            opponentGuard = 100;
            playerGuard = 0;
        }
        // Clears rope mashing and restarts the clock at 180000 and the intro at 0. Both the end of
        // loading and nextRound call this.
        mashCount = 0;
        roundTimer = 180000;
        introTimer = 0;
    }

    /**
     * Runs when the story clock reaches 0. Both fighters recover 60 percent of max health less 10
     * per round index, counts are reset, and after the fifth round finishRound decides the bout.
     */
    private void nextRound() {
        timerStopped = true;
        if (Rocky.g_profileLoaded) {
            Rocky.playSound(1, false);
        }
        comboRow = 1;
        // For example, max health 150 in round index 1 gives 90 - 10 = 80 more, capped at the max.
        int hpGain = playerMaxHealth * 60 / 100 - roundIndex * 10;
        playerHealth += hpGain;
        if (playerHealth > playerMaxHealth) {
            playerHealth = playerMaxHealth;
        }
        playerKnockdowns = 0;
        playerGuardCount = 0;
        playerHits = 0;
        opponentHealth += opponentMaxHealth * 60 / 100 - roundIndex * 10;
        if (opponentHealth > opponentMaxHealth) {
            opponentHealth = opponentMaxHealth;
        }
        opponentKnockdowns = 0;
        roundIndex++;
        // roundTimer 10000 keeps the clock above 0, so update does not call nextRound again while
        // the end plays out.
        if (roundIndex >= 5) {
            finishRound();
            roundTimer = 10000;
            return;
        }
        // Keeping slideX inside ±43 stops setMove(24) below from turning idle into rope move 36,
        // which it does at exactly ±44.
        if (slideX >= 44)
            slideX = 43;
        else if (slideX <= -44)
            slideX = -43;
        holdTimer = 0;
        holding = false;
        opponentHoldTimer = 0;
        opponentHolding = false;
        // setMove(24) would still give 29 to a holding fighter; both hold flags were cleared just
        // above, so both go idle.
        setMove(24, true);
        setMove(24, false);
        roundTimer = 180000;
        prepareRound();
    }

    /**
     * Closes the bout. In story mode with outcome 0, 1 or 2, a StoryScene takes over and this
     * screen stays open. Otherwise it writes back stats, releases resources and chooses the next
     * screen from the outcome and mode.
     */
    public final void endRound(final boolean isPlayer) {
        resetSweat();
        paused = true;
        // Mode flags are copied first, and the branches after close read the copies.
        final boolean wasSurvival = survival;
        final boolean wasTraining = training;
        // Training and survival always leave here; story mode leaves only for outcomes other than
        // 0, 1 and 2.
        if (!(Rocky.g_fightOutcome == 1 || Rocky.g_fightOutcome == 0 || Rocky.g_fightOutcome == 2)
                || training || survival) {
            if (training) {
                // Under 3 player knockdowns the training gains are kept in full; otherwise Rocky's
                // stats move halfway toward them. For example, power 40 raised to 46 keeps 43.
                if (playerKnockdowns < 3) {
                    Rocky.g_pr_health = statHealth;
                    Rocky.g_pr_power = statPower;
                    Rocky.g_pr_speed = statSpeed;
                } else {
                    Rocky.g_pr_health += (statHealth - Rocky.g_pr_health) / 2;
                    Rocky.g_pr_power += (statPower - Rocky.g_pr_power) / 2;
                    Rocky.g_pr_speed = (byte) (Rocky.g_pr_speed + (statSpeed - Rocky.g_pr_speed) / 2);
                }
            }
            releaseAll();
            // Health is carried into the next survival fight, where setupPlayer starts from it.
            Rocky.g_carriedHealth = playerHealth;
            close();
            Rocky.g_fightScreen = null;
            boolean showUnlock = false;
            // A survival run at or above the best win count stores its wins and its time in
            // seconds, then saves.
            if (wasSurvival && Rocky.g_survivalWins >= Rocky.g_pr_bestWins) {
                Rocky.g_pr_bestWins = (byte) Rocky.g_survivalWins;
                Rocky.g_pr_bestTime = Rocky.g_survivalTime / 1000;
                Rocky.writeSave();
                Rocky.writeProfile();
            }
            // Outcomes other than 0, 1, 2 and 4 go to a menu; the else branch advances the stage
            // or chains the next survival fight.
            if (!(Rocky.g_fightOutcome == 1 || Rocky.g_fightOutcome == 0 || Rocky.g_fightOutcome == 2 || Rocky.g_fightOutcome == 4)) {
                FrontEndScreen menu;
                if (wasSurvival) {
                    // The survival menu depends on Rocky.g_playerName: screen 18 when it is set,
                    // 10 when it is null.
                    menu = Rocky.g_playerName != null ? new FrontEndScreen(18)
                            : new FrontEndScreen(10);
                } else if (wasTraining) {
                    // A training bout at an even stage still moves to the next stage here. A new
                    // best stage of 4, 8, 12, 13 or 14 shows screen 26 instead of 6.
                    switch (Rocky.g_pr_stage) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 12: {
                            Rocky.g_pr_stage++;
                            if (Rocky.g_pr_stage > Rocky.g_pr_bestStage) {
                                showUnlock = true;
                                Rocky.g_pr_bestStage = Rocky.g_pr_stage;
                            }
                            Rocky.writeSave();
                            Rocky.writeProfile();
                            break;
                        }
                        default:
                            break;
                    }
                    menu = showUnlock
                            && (Rocky.g_pr_bestStage == 4
                                    || Rocky.g_pr_bestStage == 8
                                    || Rocky.g_pr_bestStage == 12
                                    || Rocky.g_pr_bestStage == 13
                                    || Rocky.g_pr_bestStage == 14)
                            ? new FrontEndScreen(26) : new FrontEndScreen(6);
                } else {
                    menu = new FrontEndScreen(6);
                }
                Rocky.g_frontEnd = menu;
            } else {
                if (wasSurvival) {
                    Rocky.g_canvas.startProgress(20);
                    // The next survival fight is built in the required order: constructor,
                    // setupFight with the new difficulty, resetFight, then open.
                    Rocky.g_fightScreen = new FightScreen(2);
                    Rocky.g_fightScreen.setupFight(Rocky.g_difficulty);
                    Rocky.g_fightScreen.resetFight();
                    Rocky.g_fightScreen.open();
                    return;
                }
                if (wasTraining) {
                    // Training moves from an even stage to the next one; story mode always
                    // advances one stage.
                    switch (Rocky.g_pr_stage) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 12:
                            Rocky.g_pr_stage++;
                            break;
                        default:
                            break;
                    }
                } else {
                    Rocky.g_pr_stage++;
                }
                int screenId = 6;
                // Past stage 13 the career resets to stage 0 with zero stats and screen 20, and
                // the best stage becomes 14 if it was not already.
                if (Rocky.g_pr_stage >= 14) {
                    screenId = 20;
                    Rocky.g_pr_stage = 0;
                    Rocky.g_pr_health = 0;
                    Rocky.g_pr_power = 0;
                    Rocky.g_pr_speed = 0;
                    if (Rocky.g_pr_bestStage != 14) {
                        showUnlock = true;
                        Rocky.g_pr_bestStage = 14;
                    }
                }
                if (Rocky.g_pr_stage > Rocky.g_pr_bestStage) {
                    showUnlock = true;
                    Rocky.g_pr_bestStage = Rocky.g_pr_stage;
                }
                Rocky.writeSave();
                Rocky.writeProfile();
                // Screen 26 appears only for a new best stage of 4, 8, 12, 13 or 14; screen 20
                // also sets FrontEndScreen.nextScreenOverride to 4.
                if (!showUnlock || Rocky.g_pr_bestStage != 4
                        && Rocky.g_pr_bestStage != 8
                        && Rocky.g_pr_bestStage != 12
                        && Rocky.g_pr_bestStage != 13
                        && Rocky.g_pr_bestStage != 14) {
                    Rocky.g_frontEnd = new FrontEndScreen(screenId);
                    if (screenId == 20) {
                        FrontEndScreen.nextScreenOverride = 4;
                    }
                    return;
                }
                Rocky.g_frontEnd = new FrontEndScreen(26);
            }
            return;
        }
        // Reached in story mode with outcome 0, 1 or 2: a StoryScene numbered 21 plus the chapter
        // takes over and receives this screen.
        Rocky.g_storyScene = new StoryScene(21 + Rocky.g_chapterNum, this);
    }

    /**
     * Loads both sides for difficulty row index. It must run before resetFight, because loading
     * and painting read the tables set here.
     */
    public final void setupFight(int index) {
        setupPlayer();
        setupOpponent(index);
        // Row 0 starts with both reaction flags clear; every other row starts with both set.
        if (index < 1) {
            reactionArmed = false;
            reactionFired = false;
        } else {
            reactionArmed = true;
            reactionFired = true;
        }
    }

    /**
     * Derives player damage, health and recovery from Rocky's stats, using the survival stats in
     * survival. It then loads the animation and points the five slot tables at the set for
     * playerFighter.
     */
    private void setupPlayer() {
        playerDamage = 0;
        playerHits = 0;
        recoveryTimer = 0;
        if (survival) {
            playerHealth = Rocky.g_carriedHealth;
            // For example, power 40 gives damage 5 for moves 1 and 10, 6 for move 4 and 10 for
            // move 7.
            playerStamina = 3 + Rocky.g_survivalPower / 20;
            staminaStepB = 6 + Rocky.g_survivalPower / 10;
            staminaStepA = 4 + Rocky.g_survivalPower / 20;
            playerMaxHealth = 100 + Rocky.g_survivalHealth;
            // Survival starts from the carried health plus a random 10 to 25 percent of max,
            // capped at the max.
            playerHealth += Rocky.randomInt(playerMaxHealth * 10 / 100,
                    playerMaxHealth * 25 / 100);
            if (playerHealth > playerMaxHealth)
                playerHealth = playerMaxHealth;
            // Higher speed shortens recovery; speed 90 or above gives 0 after the clamp below.
            cooldownTicks = (90 - Rocky.g_survivalSpeed) * 8;
        } else {
            playerHealth = 100 + Rocky.g_pr_health;
            playerStamina = 3 + Rocky.g_pr_power / 20;
            staminaStepB = 6 + Rocky.g_pr_power / 10;
            staminaStepA = 4 + Rocky.g_pr_power / 20;
            playerMaxHealth = 100 + Rocky.g_pr_health;
            cooldownTicks = (90 - Rocky.g_pr_speed) * 8;
        }
        if (cooldownTicks < 0) {
            cooldownTicks = 0;
        }
        // Scratch rows for decodeFrame; loadAnimFile rejects files with more than 16 parts, so 30
        // rows are enough.
        playerAnimFrames = new byte[30][5];
        if (!survival) {
            // Story and training use rocky.anm for every player fighter. Slot 2 depends on stage
            // 9, and slots 3 and 4 on whether playerFighter is 3.
            playerAnim = loadAnimFile("/rocky.anm", 30);
            playerPoseFrames[0] = idlePoseBoxes;
            playerPoseOffsets = idlePoseOffsets;
            playerPoseFrames[1] = punchPoseBoxes;
            opponentPoseFrames[1] = punchPoseOffsets;
            if (Rocky.g_pr_stage == 9 && !training) {
                playerPoseFrames[2] = duckBoxes;
                opponentPoseFrames[2] = duckOffsets;
            } else {
                playerPoseFrames[2] = idleFrameBoxes;
                opponentPoseFrames[2] = idleFrameOffsets;
            }
            if (playerFighter != 3) {
                playerPoseFrames[3] = kickPoseBoxes;
                opponentPoseFrames[3] = kickPoseOffsets;
                playerPoseFrames[4] = shadowBoxes;
                opponentPoseFrames[4] = shadowOffsets;
            } else {
                playerPoseFrames[3] = blockBoxes;
                opponentPoseFrames[3] = blockOffsets;
                playerPoseFrames[4] = dodgeBoxes;
                opponentPoseFrames[4] = dodgeOffsets;
            }
        } else {
            // Survival fighters 8 and 9 use club.anm with the club tables, and all others use
            // rocky.anm; slot 2 differs per fighter.
            switch (playerFighter) {
                case 6:
                    playerAnim = loadAnimFile("/rocky.anm", 30);
                    playerPoseFrames[0] = idlePoseBoxes;
                    playerPoseOffsets = idlePoseOffsets;
                    playerPoseFrames[1] = punchPoseBoxes;
                    opponentPoseFrames[1] = punchPoseOffsets;
                    playerPoseFrames[2] = idleFrameBoxes;
                    opponentPoseFrames[2] = idleFrameOffsets;
                    playerPoseFrames[3] = kickPoseBoxes;
                    opponentPoseFrames[3] = kickPoseOffsets;
                    playerPoseFrames[4] = shadowBoxes;
                    opponentPoseFrames[4] = shadowOffsets;
                    break;
                case 7:
                    playerAnim = loadAnimFile("/rocky.anm", 30);
                    playerPoseFrames[0] = idlePoseBoxes;
                    playerPoseOffsets = idlePoseOffsets;
                    playerPoseFrames[1] = punchPoseBoxes;
                    opponentPoseFrames[1] = punchPoseOffsets;
                    playerPoseFrames[2] = duckBoxes;
                    opponentPoseFrames[2] = duckOffsets;
                    playerPoseFrames[3] = kickPoseBoxes;
                    opponentPoseFrames[3] = kickPoseOffsets;
                    playerPoseFrames[4] = shadowBoxes;
                    opponentPoseFrames[4] = shadowOffsets;
                    break;
                case 8:
                    playerAnim = loadAnimFile("/club.anm", 30);
                    playerPoseFrames[0] = clubPoseBoxes;
                    playerPoseOffsets = clubPoseOffsets;
                    playerPoseFrames[1] = clubHitBoxes;
                    opponentPoseFrames[1] = clubHitOffsets;
                    playerPoseFrames[2] = clubSwingBoxes;
                    opponentPoseFrames[2] = clubSwingOffsets;
                    playerPoseFrames[3] = guardPoseBoxes;
                    opponentPoseFrames[3] = guardPoseOffsets;
                    playerPoseFrames[4] = shadowBoxes;
                    opponentPoseFrames[4] = shadowOffsets;
                    break;
                case 9:
                    playerAnim = loadAnimFile("/club.anm", 30);
                    playerPoseFrames[0] = clubPoseBoxes;
                    playerPoseOffsets = clubPoseOffsets;
                    playerPoseFrames[1] = clubHitBoxes;
                    opponentPoseFrames[1] = clubHitOffsets;
                    playerPoseFrames[2] = throwBoxes;
                    opponentPoseFrames[2] = throwOffsets;
                    playerPoseFrames[3] = guardPoseBoxes;
                    opponentPoseFrames[3] = guardPoseOffsets;
                    playerPoseFrames[4] = shadowBoxes;
                    opponentPoseFrames[4] = shadowOffsets;
                    break;
                case 10:
                    playerAnim = loadAnimFile("/rocky.anm", 30);
                    playerPoseFrames[0] = idlePoseBoxes;
                    playerPoseOffsets = idlePoseOffsets;
                    playerPoseFrames[1] = punchPoseBoxes;
                    opponentPoseFrames[1] = punchPoseOffsets;
                    playerPoseFrames[2] = specialBoxes;
                    opponentPoseFrames[2] = specialOffsets;
                    playerPoseFrames[3] = kickPoseBoxes;
                    opponentPoseFrames[3] = kickPoseOffsets;
                    playerPoseFrames[4] = shadowBoxes;
                    opponentPoseFrames[4] = shadowOffsets;
                    break;
                default:
                    playerAnim = loadAnimFile("/rocky.anm", 30);
                    playerPoseFrames[0] = idlePoseBoxes;
                    playerPoseOffsets = idlePoseOffsets;
                    playerPoseFrames[1] = punchPoseBoxes;
                    opponentPoseFrames[1] = punchPoseOffsets;
                    playerPoseFrames[2] = idleFrameBoxes;
                    opponentPoseFrames[2] = idleFrameOffsets;
                    playerPoseFrames[3] = blockBoxes;
                    opponentPoseFrames[3] = blockOffsets;
                    playerPoseFrames[4] = dodgeBoxes;
                    opponentPoseFrames[4] = dodgeOffsets;
                    break;
            }
        }
        for (int i = 0; i < 3; i++) {
            hitFlags[i] = 0;
        }

        // Starts the player idle and on the first animation frame.
        setMove(24, true);
        playerAnimIndex = 0;
        playerFrame = 0;
        holdTimer = 0;
        // An offset of 90 keeps the player beyond the right edge until the first game tick, when
        // updateAnim replaces it with the idle bob.
        playerOffsetX = 90;
    }

    private void setupOpponent(final int index) {
        opponentIndex = index;
        int power = startStats[opponentIndex][2];
        int health = startStats[opponentIndex][1];
        // Training from stage 2 takes a quarter off the opponent's health bonus and power; for
        // example, 100 becomes 75.
        if (training && Rocky.g_pr_stage >= 2) {
            power -= power / 4;
            health -= health / 4;
        }
        playerDamageTaken = 0;
        opponentHealth = 100 + health;
        opponentMaxHealth = 100 + health;
        // Damage values for opponent strikes, derived like the player's: A for moves 1 and 10, B
        // for 4 and 13, C for 7 and 16.
        opponentStaminaA = 3 + power / 20;
        opponentStaminaC = 6 + power / 10;
        opponentStaminaB = 4 + power / 20;
        opponentAnimFrames = new byte[30][5];
        // Each opponent fighter gets its .anm data and tables for slots 0 to 3; slot 4 is set
        // after the switch.
        switch (opponentFighter) {
            case 0:
                opponentAnim = loadAnimFile("/rocky.anm", 30);
                playerFrameSets[0] = idlePoseBoxes;
                frameOffsets = idlePoseOffsets;
                playerFrameSets[1] = punchPoseBoxes;
                opponentFrameSets[1] = punchPoseOffsets;
                playerFrameSets[2] = duckBoxes;
                opponentFrameSets[2] = duckOffsets;
                playerFrameSets[3] = kickPoseBoxes;
                opponentFrameSets[3] = kickPoseOffsets;
                break;
            case 1:
                opponentAnim = loadAnimFile("/club.anm", 30);
                playerFrameSets[0] = clubPoseBoxes;
                frameOffsets = clubPoseOffsets;
                playerFrameSets[1] = clubHitBoxes;
                opponentFrameSets[1] = clubHitOffsets;
                playerFrameSets[2] = clubSwingBoxes;
                opponentFrameSets[2] = clubSwingOffsets;
                playerFrameSets[3] = guardPoseBoxes;
                opponentFrameSets[3] = guardPoseOffsets;
                break;
            case 2:
                opponentAnim = loadAnimFile("/club.anm", 30);
                playerFrameSets[0] = clubPoseBoxes;
                frameOffsets = clubPoseOffsets;
                playerFrameSets[1] = clubHitBoxes;
                opponentFrameSets[1] = clubHitOffsets;
                playerFrameSets[2] = throwBoxes;
                opponentFrameSets[2] = throwOffsets;
                playerFrameSets[3] = guardPoseBoxes;
                opponentFrameSets[3] = guardPoseOffsets;
                break;
            case 3:
                opponentAnim = loadAnimFile("/rocky.anm", 30);
                playerFrameSets[0] = idlePoseBoxes;
                frameOffsets = idlePoseOffsets;
                playerFrameSets[1] = punchPoseBoxes;
                opponentFrameSets[1] = punchPoseOffsets;
                playerFrameSets[2] = specialBoxes;
                opponentFrameSets[2] = specialOffsets;
                playerFrameSets[3] = blockBoxes;
                opponentFrameSets[3] = blockOffsets;
                break;
            case 4:
                opponentAnim = loadAnimFile("/rocky.anm", 30);
                playerFrameSets[0] = idlePoseBoxes;
                frameOffsets = idlePoseOffsets;
                playerFrameSets[1] = punchPoseBoxes;
                opponentFrameSets[1] = punchPoseOffsets;
                // Opponent 4 from stage 12 on takes fighter 3's slot 2 rectangles, matching the
                // image loadPendingImage loads for that case.
                if (Rocky.g_pr_stage >= 12) {
                    playerFrameSets[2] = specialBoxes;
                    opponentFrameSets[2] = specialOffsets;
                } else {
                    playerFrameSets[2] = idleFrameBoxes;
                    opponentFrameSets[2] = idleFrameOffsets;
                }
                playerFrameSets[3] = kickPoseBoxes;
                opponentFrameSets[3] = kickPoseOffsets;
                break;
            case 5:
                opponentAnim = loadAnimFile("/rocky.anm", 30);
                playerFrameSets[0] = idlePoseBoxes;
                frameOffsets = idlePoseOffsets;
                playerFrameSets[1] = punchPoseBoxes;
                opponentFrameSets[1] = punchPoseOffsets;
                playerFrameSets[2] = duckBoxes;
                opponentFrameSets[2] = duckOffsets;
                playerFrameSets[3] = kickPoseBoxes;
                opponentFrameSets[3] = kickPoseOffsets;
                break;
            default:
                opponentAnim = loadAnimFile("/rocky.anm", 30);
                playerFrameSets[0] = idlePoseBoxes;
                frameOffsets = idlePoseOffsets;
                playerFrameSets[1] = punchPoseBoxes;
                opponentFrameSets[1] = punchPoseOffsets;
                playerFrameSets[2] = idleFrameBoxes;
                opponentFrameSets[2] = idleFrameOffsets;
                playerFrameSets[3] = kickPoseBoxes;
                opponentFrameSets[3] = kickPoseOffsets;
                break;
        }
        playerFrameSets[4] = shadowBoxes;
        opponentFrameSets[4] = shadowOffsets;
        // The idle range that setMove uses for opponent move 24.
        idleMin = moveStats[opponentIndex][17];
        idleMax = moveStats[opponentIndex][18];

        setMove(24, false);
        opponentAnimIndex = 0;
        opponentFrame = 0;
        opponentHoldTimer = 0;
        // Fills the attack queue before the first idle time runs out.
        chooseMoves();
        // An offset of -90 keeps the opponent beyond the left edge until the first game tick.
        opponentOffsetX = -90;
    }

    /**
     * Drops both sides' part images and animation tables, then asks the VM to collect garbage.
     */
    private void releaseImages() {
        for (int i = 0; i < 5; i++) {
            playerPartImages[i] = null;
            if (survival
                    && (opponentFighter == 1 || opponentFighter == 2)
                    && (playerFighter == 8 || playerFighter == 9)
                    && i == 0) {
            }
            opponentPartImages[i] = null;
        }
        if (opponentAnimFrames != null) {
            for (int i = 0; i < 30; i++) {
                opponentAnimFrames[i] = null;
            }
        }
        opponentAnimFrames = null;
        if (opponentAnim != null) {
            for (int i = 0; i < 30; i++) {
                opponentAnim[i] = null;
            }
        }
        opponentAnim = null;
        if (playerAnimFrames != null) {
            for (int i = 0; i < 30; i++) {
                playerAnimFrames[i] = null;
            }
        }
        playerAnimFrames = null;
        if (playerAnim != null) {
            for (int i = 0; i < 30; i++) {
                playerAnim[i] = null;
            }
        }
        playerAnim = null;
        System.gc();
    }

    /* Loads one resource per tick; once every stage is done the intro scene starts. */
    private void loadPendingImage() {
        // Rocky.g_loadingStage selects the case, and update raises it by one after each call. Each
        // case loads at most one image pair and advances the progress bar.
        switch (Rocky.g_loadingStage) {
            case 0:
                if (null == playerPartImages[3]) {
                    // Story stage 5 overrides the player's slot 3 palette.
                    if (Rocky.g_pr_stage == 5 && !training && !survival) {
                        playerPartImages[3] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][2], "r_arm2.act");
                    } else if (0 != playerParts[playerFighter][3]
                            .compareTo("")) {
                        playerPartImages[3] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][2],
                                playerParts[playerFighter][3]);
                    } else {
                        playerPartImages[3] = Rocky
                                .loadImage(playerParts[playerFighter][2]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 1:
                if (null == opponentPartImages[3]) {
                    if (0 != opponentParts[opponentFighter][3].compareTo("")) {
                        opponentPartImages[3] = Rocky.loadPaletteImage(
                                opponentParts[opponentFighter][2],
                                opponentParts[opponentFighter][3]);
                    } else
                        opponentPartImages[3] = Rocky
                                .loadImage(opponentParts[opponentFighter][2]);
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 2:
                if (null == playerPartImages[0]) {
                    if (0 != playerParts[playerFighter][1].compareTo("")) {
                        playerPartImages[0] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][0],
                                playerParts[playerFighter][1]);
                    } else {
                        playerPartImages[0] = Rocky
                                .loadImage(playerParts[playerFighter][0]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 3:
                if (null == opponentPartImages[0]) {
                    if (0 != opponentParts[opponentFighter][1].compareTo("")) {
                        if (survival
                                && (opponentFighter == 1 || opponentFighter == 2)
                                && (playerFighter == 8 || playerFighter == 9)) {
                            opponentPartImages[0] = Rocky.loadPaletteImage(
                                    opponentParts[opponentFighter][0],
                                    opponentParts[opponentFighter][1]);
                        } else {
                            opponentPartImages[0] = Rocky
                                    .loadPaletteImage(opponentParts[opponentFighter][0],
                                            opponentParts[opponentFighter][1]);
                        }
                    } else
                        opponentPartImages[0] = Rocky
                                .loadImage(opponentParts[opponentFighter][0]);
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 4:
                if (null == playerPartImages[1]) {
                    // Story stages 1 and 5 override the player's slot 1 palette; the next case
                    // does the same for the opponent at stages 3 and 5.
                    if (Rocky.g_pr_stage == 1 && !training && !survival) {
                        playerPartImages[1] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][4], "r_tleg.act");
                    } else if (Rocky.g_pr_stage == 5 && !training && !survival) {
                        playerPartImages[1] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][4], "r_leg2.act");
                    } else if (0 != playerParts[playerFighter][5]
                            .compareTo("")) {
                        playerPartImages[1] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][4],
                                playerParts[playerFighter][5]);
                    } else {
                        playerPartImages[1] = Rocky
                                .loadImage(playerParts[playerFighter][4]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 5:
                if (null == opponentPartImages[1]) {
                    if (Rocky.g_pr_stage == 3 && !training && !survival) {
                        opponentPartImages[1] = Rocky.loadPaletteImage(
                                opponentParts[opponentFighter][4], "a_tleg.act");
                    } else if (Rocky.g_pr_stage == 5 && !training && !survival) {
                        opponentPartImages[1] = Rocky.loadPaletteImage(
                                opponentParts[opponentFighter][4], "c_bleg2.act");
                    } else if (0 != opponentParts[opponentFighter][5]
                            .compareTo("")) {
                        opponentPartImages[1] = Rocky.loadPaletteImage(
                                opponentParts[opponentFighter][4],
                                opponentParts[opponentFighter][5]);
                    } else
                        opponentPartImages[1] = Rocky
                                .loadImage(opponentParts[opponentFighter][4]);
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 6:
                if (null == playerPartImages[2]) {
                    if (0 != playerParts[playerFighter][7].compareTo("")) {
                        playerPartImages[2] = Rocky.loadPaletteImage(
                                playerParts[playerFighter][6],
                                playerParts[playerFighter][7]);
                    } else {
                        playerPartImages[2] = Rocky
                                .loadImage(playerParts[playerFighter][6]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 7:
                if (null == opponentPartImages[2]) {
                    // Opponent 4 from stage 12 on loads fighter 3's slot 2 image without a
                    // palette.
                    if (opponentFighter == 4 && Rocky.g_pr_stage >= 12) {
                        opponentPartImages[2] = Rocky
                                .loadImage(opponentParts[3][6]);
                    } else if (0 != opponentParts[opponentFighter][7].compareTo("")) {
                        opponentPartImages[2] = Rocky.loadPaletteImage(
                                opponentParts[opponentFighter][6],
                                opponentParts[opponentFighter][7]);
                    } else
                        opponentPartImages[2] = Rocky
                                .loadImage(opponentParts[opponentFighter][6]);
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 8:
                // Slot 4 stays null when the row has no image name, and paintPlayer skips null
                // slots.
                if (null == playerPartImages[4]) {
                    if (0 != playerParts[playerFighter][8].compareTo("")) {
                        if (0 != playerParts[playerFighter][9]
                                .compareTo("")) {
                            playerPartImages[4] = Rocky.loadPaletteImage(
                                    playerParts[playerFighter][8],
                                    playerParts[playerFighter][9]);
                        } else
                            playerPartImages[4] = Rocky
                                    .loadImage(playerParts[playerFighter][8]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 9:
                if (null == opponentPartImages[4]) {
                    if (0 != opponentParts[opponentFighter][8].compareTo("")) {
                        if (0 != opponentParts[opponentFighter][9].compareTo("")) {
                            opponentPartImages[4] = Rocky
                                    .loadPaletteImage(opponentParts[opponentFighter][8],
                                            opponentParts[opponentFighter][9]);
                        } else
                            opponentPartImages[4] = Rocky
                                    .loadImage(opponentParts[opponentFighter][8]);
                    }
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 10:
                if (null == ringImage) {
                    // Training uses gym.png and opponent 3 uses street.png. Other bouts use
                    // ring.png recoloured by fightFiles: entry 0 in survival, stage / 2 otherwise.
                    ringImage = training ? Rocky
                            .loadImage("gym.png") : ((opponentFighter == 3 ? Rocky
                                    .loadImage("street.png") : Rocky
                                    .loadPaletteImage(
                                            "ring.png",
                                            fightFiles[survival ? 0
                                                    : Rocky.g_pr_stage / 2])));
                    flagsImage = Rocky.loadImage("flags.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 11:
                if (null == textImage) {
                    textImage = Rocky.loadImage("Text.png");
                }
                // The lamp sheet loads only where paintHud draws lamps: training and story stage
                // 13.
                if (null == sparkImage
                        && (training || ((Rocky.g_pr_stage == 13) && !survival))) {
                    sparkImage = Rocky.loadImage("sparlgt.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 12:
                if (null == bellImage) {
                    bellImage = Rocky.loadImage("bell.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 13:
                if (null == lifeBarsImage) {
                    lifeBarsImage = Rocky.loadImage("lifebars.png");
                    subBarsImage = Rocky.loadImage("subbars.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 14:
                Rocky.g_canvas.advanceProgress();
                break;
            case 15:
                if (null == clockImage) {
                    clockImage = Rocky.loadImage("CLOCK_FT.png");
                    nameImage = Rocky.loadImage("NAME_FT.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 16:
                Rocky.g_canvas.advanceProgress();
                break;
            case 17:
                if (null == hitSparkImage) {
                    hitSparkImage = Rocky.loadImage("cflash.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 18:
                if (null == sweatImage) {
                    sweatImage = Rocky.loadImage("SWEAT.png");
                }
                Rocky.g_canvas.advanceProgress();
                break;
            case 19:
                Rocky.g_canvas.advanceProgress();
                break;
            // This stage does no work; update raises the counter to 21, and the next call reaches
            // the default branch.
            case 20:
                break;
            default: {
                // Loading is finished. Stage -1 stops further calls and the round is prepared.
                // Training and story mode stay paused behind a StoryScene: chapter equals the
                // stage in training, or stage / 2 offset by 14 in story mode. Survival starts play
                // at once.
                Rocky.g_canvas.progress = 0;
                Rocky.g_loadingStage = -1;
                prepareRound();
                paused = true;
                StoryScene story;
                if (training) {
                    Rocky.g_chapterNum = Rocky.g_pr_stage;
                    story = new StoryScene(0 + Rocky.g_chapterNum, this);
                } else if (!survival) {
                    Rocky.g_chapterNum = Rocky.g_pr_stage / 2;
                    story = new StoryScene(14 + Rocky.g_chapterNum, this);
                } else {
                    paused = false;
                    return;
                }
                Rocky.g_storyScene = story;
                break;
            }
        }
    }

    /**
     * Drops every image and table this screen holds; endRound and the quit path in handleKey call
     * it before close.
     */
    public final void releaseAll() {
        clockImage = null;
        nameImage = null;
        lifeBarsImage = null;
        subBarsImage = null;
        sweatImage = null;
        bellImage = null;
        hitSparkImage = null;
        ringImage = null;
        flagsImage = null;
        textImage = null;
        sparkImage = null;
        releaseImages();
    }

    private void paintBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (ringImage == null)
            return;
        // The ring scrolls about 2.4 px per slideX step. left stays within -174 to 0, so the 351
        // px strip always covers the screen, and any scroll beyond that goes into shakeOffset. For
        // example, slideX 44 gives shift 105, shakeOffset -18 and left -174.
        int shift = slideX * 3 * 80 / 100;
        int left = -87 - shift;
        if (shift < -87) {
            shakeOffset = -87 - shift;
            left -= shakeOffset;
        } else if (shift > 87) {
            shakeOffset = 87 - shift;
            left -= shakeOffset;
        } else {
            shakeOffset = 0;
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 27; col++) {
                // Grid choice: training first, then opponent 3, then the ring.
                byte tile = (training ? tileGridB : opponentFighter == 3 ? tileGridC : tileGridA)[row][col];
                int x = left + 13 * col;
                int y = 58 + 13 * row;
                // Converts a tile number to a sheet position, with 16 tiles per row on the ring
                // sheet and 15 on the others. For example, tile 47 on the ring sheet is column 15,
                // row 2, so the source is 195, 26.
                int srcX = tile % (!training && opponentFighter != 3 ? 16 : 15) * 13;
                int srcY = tile / (!training && opponentFighter != 3 ? 16 : 15) * 13;
                // Resetting the clip before clipRect keeps each tile from inheriting the previous
                // tile's smaller clip.
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, 13, 13);
                // Drawing the whole sheet shifted under a 13 by 13 clip shows just the one tile.
                g.drawImage(ringImage, x - srcX, y - srcY, 0);
            }
        }
        // Flags come from three stacked frames. Opponent 2 shows frame 1 on both sides; other ring
        // opponents show frame 0 at left + 82 and frame 2 at left + 220.
        if (!training && opponentFighter != 3) {
            int flagY = 0;
            int flagW = flagsImage.getWidth();
            int flagH = flagsImage.getHeight() / 3;
            if (opponentFighter == 2) {
                flagY = flagH;
            }
            int x = left + 82;
            g.setClip(0, 0, 176, 220);
            g.clipRect(x, 66, flagW, flagH);
            g.drawImage(flagsImage, x - 0, 66 - flagY, 0);
            int x2 = left + 220;
            if (opponentFighter != 2) {
                flagY = flagH * 2;
            }
            g.setClip(0, 0, 176, 220);
            g.clipRect(x2, 66, flagW, flagH);
            g.drawImage(flagsImage, x2 - 0, 66 - flagY, 0);
        }
        // Sweat particles are drawn only over the ring sheet. sweatY gives x, 50 plus sweatDelay
        // gives y, and counters below 0 are not drawn yet.
        if (sweatActive && !training && opponentFighter != 3) {
            for (int i = 0; i < sweatCount; i++) {
                if (sweatX[i] >= 0) {
                    int rect = sweatFrames[0][sweatX[i]];
                    int x = sweatY[i] - hitRectOffsets[rect][0];
                    int y = 50 + sweatDelay[i] - hitRectOffsets[rect][1];
                    int srcX = hitRects[rect][0];
                    int srcY = hitRects[rect][1];
                    int w = hitRects[rect][2];
                    int h = hitRects[rect][3];
                    g.setClip(0, 0, 176, 220);
                    g.clipRect(x, y, w, h);
                    g.drawImage(hitSparkImage, x - srcX, y - srcY, 0);
                }
            }
        }
    }

    /**
     * Draws the current effect frame near slot 2 of the fighter chosen by effectOnPlayer: the
     * body's slot 2 attach point, less half the slot 2 rectangle, plus the fighter's offsets and
     * less the frame's own point.
     */
    private void paintEffect(final Graphics g) {
        if (sweatImage == null) {
            return;
        }
        int rect = hitEffectFrames[effectId][effectFrame];
        int srcX = effectRects[rect][0];
        int srcY = effectRects[rect][1];
        int w = effectRects[rect][2];
        int h = effectRects[rect][3];
        int x;
        int y;
        short shiftY;
        if (!effectOnPlayer) {
            byte body = opponentAnimFrames[0][0];
            byte head = opponentAnimFrames[2][0];
            x = 58 + frameOffsets[body][4] - playerFrameSets[2][head][2] / 2 + opponentOffsetX + w;
            y = 155 + frameOffsets[body][5] - playerFrameSets[2][head][3] / 2;
            shiftY = opponentOffsetY;
        } else {
            byte body = playerAnimFrames[0][0];
            byte head = playerAnimFrames[2][0];
            // The player side mirrors x, measuring leftward from 118.
            x = 118 - playerPoseOffsets[body][4] - playerPoseFrames[2][head][2] / 2 + playerOffsetX + w;
            y = 155 + playerPoseOffsets[body][5] - playerPoseFrames[2][head][3] / 2;
            shiftY = playerOffsetY;
        }
        y += shiftY;
        x -= effectOffsets[rect][0];
        y -= effectOffsets[rect][1];
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, y, w, h);
        g.drawImage(sweatImage, x - srcX, y - srcY, 0);
    }

    private void paintOpponent(final Graphics g) {
        // Highest layer and part count of the current animation, both from its header.
        int layers = getDuration(opponentAnim, opponentAnimIndex);
        int parts = getPartCount(opponentAnim, opponentAnimIndex);
        // Fills opponentAnimFrames with {frame, layer, dx, dy} for each part of the current frame.
        decodeFrame(opponentAnim, opponentAnimIndex, opponentFrame, opponentAnimFrames);
        int baseX = 58 + opponentShifts[opponentFighter];
        // The outer loop runs by layer and the inner by part, so lower layers are drawn first and
        // end up behind. Each part is drawn once, in the pass for its own layer.
        for (int layer = 0; layer <= layers; layer++) {
            for (int part = 0; part < parts; part++) {
                if (opponentAnimFrames[part][1] == layer) {
                    byte body = opponentAnimFrames[0][0];
                    byte frame = opponentAnimFrames[part][0];
                    // Frame -1 hides a part, and a null slot image, such as an empty slot 4, is
                    // skipped.
                    if (opponentPartImages[part] != null && frame != -1) {
                        byte dx = opponentAnimFrames[part][2];
                        byte dy = opponentAnimFrames[part][3];
                        // Subtracting shakeOffset keeps the fighter moving after the ring scroll
                        // stops at its edge.
                        int shiftX = dx - shakeOffset;
                        int srcX = playerFrameSets[part][frame][0];
                        int srcY = playerFrameSets[part][frame][1];
                        int w = playerFrameSets[part][frame][2];
                        int h = playerFrameSets[part][frame][3];
                        int x;
                        int y;
                        // Slot 0 is placed from the base point minus its frame's anchor. Every
                        // other slot hangs from the body frame's attach point for that slot, minus
                        // its own pivot, so it follows the body.
                        if (part == 0) {
                            x = baseX - frameOffsets[frame][0] + opponentOffsetX + shiftX;
                            y = 155 - frameOffsets[frame][1];
                        } else {
                            x = baseX + frameOffsets[body][part * 2 + 0] - opponentFrameSets[part][frame][0]
                                    + shiftX + opponentOffsetX;
                            y = 155 + frameOffsets[body][part * 2 + 1] - opponentFrameSets[part][frame][1] + dy;
                        }
                        y += opponentOffsetY;
                        g.setClip(0, 0, 176, 220);
                        g.clipRect(x, y, w, h);
                        g.drawImage(opponentPartImages[part], x - srcX, y - srcY, 0);
                    }
                }
            }
        }
    }

    /* The player is drawn mirrored on the right side of the ring. */
    private void paintPlayer(final Graphics g) {
        int layers = getDuration(playerAnim, playerAnimIndex);
        int parts = getPartCount(playerAnim, playerAnimIndex);
        decodeFrame(playerAnim, playerAnimIndex, playerFrame, playerAnimFrames);
        // The base x is 118 less the fighter's shift. Every x is mirrored, so widths and pivots
        // are measured from the right edge of each rectangle.
        int baseX = 118 - playerShifts[playerFighter];
        for (int layer = 0; layer <= layers; layer++) {
            for (int part = 0; part < parts; part++) {
                if (playerAnimFrames[part][1] == layer) {
                    byte body = playerAnimFrames[0][0];
                    byte frame = playerAnimFrames[part][0];
                    if (playerPartImages[part] != null && frame != -1) {
                        byte dx = playerAnimFrames[part][2];
                        byte dy = playerAnimFrames[part][3];
                        int shiftX = dx - shakeOffset;
                        int srcX = playerPoseFrames[part][frame][0];
                        int srcY = playerPoseFrames[part][frame][1];
                        int w = playerPoseFrames[part][frame][2];
                        int h = playerPoseFrames[part][frame][3];
                        int x;
                        int y;
                        if (part == 0) {
                            // With the mirror, the rectangle's left edge sits at the anchor minus
                            // (w - pivot). For example, w 20 and pivot 13 place it at baseX - 7
                            // plus the offsets.
                            x = baseX - (w - playerPoseOffsets[frame][0]) + playerOffsetX + shiftX;
                            y = 155 - playerPoseOffsets[frame][1];
                        } else {
                            x = baseX - playerPoseOffsets[body][part * 2 + 0]
                                    - (w - opponentPoseFrames[part][frame][0]) + shiftX + playerOffsetX;
                            y = 155 + playerPoseOffsets[body][part * 2 + 1] - opponentPoseFrames[part][frame][1] + dy;
                        }
                        y += playerOffsetY;
                        g.setClip(0, 0, 176, 220);
                        g.clipRect(x, y, w, h);
                        // drawRegion with TRANS_MIRROR flips the part horizontally inside a clip
                        // that matches the destination rectangle.
                        g.drawRegion(playerPartImages[part], srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, 0);
                    }
                }
            }
        }
    }

    private void paintHud(final Graphics g) {
        // Opponent plate: fighters 0 to 4 map to plates 1 to 5, fighter 5 to plate 1 and fighter 6
        // to plate 0.
        int face = opponentFighter + 1;
        if (face == 6) {
            face = 1;
        } else if (face > 6) {
            face = 0;
        }
        int srcX = roundRects[face][0];
        int srcY = roundRects[face][1];
        int w = roundRects[face][2];
        int h = roundRects[face][3];
        if (nameImage == null)
            return;
        g.setClip(0, 0, 176, 220);
        g.clipRect(32, 5, w, h);
        g.drawImage(nameImage, 32 - srcX, 5 - srcY, 0);
        // Player fighters 6 to 10 map to plates 0 to 4; any other fighter uses plate 0.
        int playerFace = playerFighter - 6;
        if (playerFace < 0 || playerFace >= 5) {
            playerFace = 0;
        }
        srcX = roundRects[playerFace][0];
        srcY = roundRects[playerFace][1];
        w = roundRects[playerFace][2];
        h = roundRects[playerFace][3];
        int x = 176 - w - 4 - 28;
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, 5, w, h);
        g.drawImage(nameImage, x - srcX, 5 - srcY, 0);

        if (null == subBarsImage) {
            return;
        }
        // Opponent guard bar: row 3 is the backdrop, then the fill is drawn leftward from x 82
        // using the right part of the fill row. For example, width 40 at guard 50 shows the right
        // 20 px starting at x 62.
        int barW = subBarsImage.getWidth();
        int barH = subBarsImage.getHeight() / 4;
        int frameY = barH * 3;
        x = 82 - barW;
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, 20, barW, barH);
        g.drawImage(subBarsImage, x - 0, 20 - frameY, 0);
        int skip = barW - barW * opponentGuard / 100;
        // A full bar cycles rows 0 to 2 with blinkPhase; otherwise row 2 is the fill.
        int fillY = barH * (opponentGuard >= 100 ? blinkPhase : 2);
        int fillW = barW * opponentGuard / 100;
        x = 82 - fillW;
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, 20, fillW, barH);
        g.drawImage(subBarsImage, x - skip, 20 - fillY, 0);

        barW = subBarsImage.getWidth();
        barH = subBarsImage.getHeight() / 4;
        frameY = barH * 3;
        g.setClip(0, 0, 176, 220);
        g.clipRect(94, 20, barW, barH);
        // The player guard bar is the mirror image, starting at x 94 and growing to the right.
        g.drawRegion(subBarsImage, 0, frameY, barW, barH, Sprite.TRANS_MIRROR, 94, 20, 0);
        fillW = barW * playerGuard / 100;
        fillY = barH * (playerGuard >= 100 ? blinkPhase : 2);
        g.setClip(0, 0, 176, 220);
        g.clipRect(94, 20, fillW, barH);
        g.drawRegion(subBarsImage, 0, fillY, fillW, barH, Sprite.TRANS_MIRROR, 94, 20, 0);

        if (null == lifeBarsImage) {
            return;
        }
        // Life bars use backdrop row 1 and fill row 0 of lifeBarsImage, 52 px wide: the opponent's
        // left of x 82, the player's mirrored from x 94.
        int lifeX = 82 - lifeBarsImage.getWidth();
        g.setClip(0, 0, 176, 220);
        g.clipRect(lifeX, 14, 52, 11);
        g.drawImage(lifeBarsImage, lifeX - 0, 3, 0);
        /* low health bars blink */
        if (opponentHealth > opponentMaxHealth * 20 / 100 || flashLeft) {
            // The fill width is the health share of 52 px. For example, 30 of 150 gives 10 px, and
            // since 30 is not above 20 percent it is drawn only when flashLeft is set.
            int hpSkip = 52 - 52 * opponentHealth / opponentMaxHealth;
            int hpW = 52 * opponentHealth / opponentMaxHealth;
            x = hpSkip + lifeX;
            g.setClip(0, 0, 176, 220);
            g.clipRect(x, 14, hpW, 11);
            g.drawImage(lifeBarsImage, x - hpSkip, 14, 0);
        }
        flashLeft = !flashLeft;

        g.setClip(0, 0, 176, 220);
        g.clipRect(94, 14, 52, 11);
        g.drawRegion(lifeBarsImage, 0, 11, 52, 11, Sprite.TRANS_MIRROR, 94, 14, 0);
        if (playerHealth > playerMaxHealth * 20 / 100 || flashRight) {
            int hpSkip = 52 - 52 * playerHealth / playerMaxHealth;
            int hpW = 52 * playerHealth / playerMaxHealth;
            g.setClip(0, 0, 176, 220);
            g.clipRect(94, 14, hpW, 11);
            g.drawRegion(lifeBarsImage, hpSkip, 0, hpW, 11, Sprite.TRANS_MIRROR, 94, 14, 0);
        }
        flashRight = !flashRight;
        // Training and story stage 13 show three knockdown lamps per side. A lamp uses the second
        // half of sparkImage once that side's knockdowns exceed its index.
        if (training || ((Rocky.g_pr_stage == 13) && !survival)) {
            if (null == sparkImage) {
                return;
            }
            int lampW = sparkImage.getWidth() / 2;
            int lampH = sparkImage.getHeight();
            int lampY = 13 + lifeBarsImage.getHeight() / 2;
            for (int j = 0; j < 3; j++) {
                int lampSrc = playerKnockdowns > j ? lampW : 0;
                int lampX = 74 - lampW * j;
                g.setClip(0, 0, 176, 220);
                g.clipRect(lampX, lampY, lampW, lampH);
                g.drawImage(sparkImage, lampX - lampSrc, lampY - 0, 0);
                lampSrc = opponentKnockdowns > j ? lampW : 0;
                lampX = 102 + lampW * j - lampW;
                g.setClip(0, 0, 176, 220);
                g.clipRect(lampX, lampY, lampW, lampH);
                g.drawImage(sparkImage, lampX - lampSrc, lampY - 0, 0);
            }
        }
        // The bell frame follows comboIndexTable. An out-of-range column throws and resets to row
        // 0, and -1 does the same, so row 0 keeps showing its single frame and row 1 plays through
        // once.
        try {
            int bell;
            try {
                bell = comboIndexTable[comboRow][comboCol];
            } catch (Exception e) {
                comboCol = 0;
                comboRow = 0;
                bell = comboIndexTable[comboRow][comboCol];
            }
            if (bell == -1) {
                comboRow = 0;
                comboCol = 0;
                bell = comboIndexTable[comboRow][comboCol];
            }
            srcX = medalRects[bell][0];
            srcY = medalRects[bell][1];
            w = medalRects[bell][2];
            h = medalRects[bell][3];
            x = 88 - (w >> 1);
            if (null == bellImage) {
                return;
            }
            g.setClip(0, 0, 176, 220);
            g.clipRect(x, 12, w, h);
            g.drawImage(bellImage, x - srcX, 12 - srcY, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Draws one centred glyph, or two, around y 70: intro labels, the end banner while endTimer is
     * under 3000, or the down-count while either fighter is in move 35.
     */
    private void paintCountdown(final Graphics g) {
        if (textImage == null) {
            return;
        }
        int srcX;
        int srcY;
        int w;
        int h;
        if (introPlaying) {
            // In story mode, except stage 13, intro times up to 2000 ms show the label with glyph
            // roundIndex; because introPlaying starts at 1000 ms, that lasts about one second.
            // After that glyph 14 shows until the bell.
            if (introTimer <= 2000 && !training && !survival && Rocky.g_pr_stage != 13) {
                /* round label followed by the round number */
                int label = numberIndexTable[16][0];
                int labelSrcX = numberRects[label][0];
                int labelSrcY = numberRects[label][1];
                int labelW = numberRects[label][2];
                int labelH = numberRects[label][3];
                int digit = numberIndexTable[roundIndex][0];
                int digitSrcX = numberRects[digit][0];
                int digitSrcY = numberRects[digit][1];
                int digitW = numberRects[digit][2];
                int digitH = numberRects[digit][3];
                // Centres the label and shifts it left by a quarter of the number's width plus 2.
                int x = 88 - (labelW >> 1) - (digitW >> 2) - 2;
                int y = 55 - (labelH >> 1) + 15;
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, labelW, labelH);
                g.drawImage(textImage, x - labelSrcX, y - labelSrcY, 0);
                x += labelW + 4;
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, digitW, digitH);
                g.drawImage(textImage, x - digitSrcX, y - digitSrcY, 0);
                return;
            }
            int rect = numberIndexTable[14][0];
            srcX = numberRects[rect][0];
            srcY = numberRects[rect][1];
            w = numberRects[rect][2];
            h = numberRects[rect][3];
        } else if (endTimer < 3000) {
            if (training || Rocky.g_pr_stage == 13 && !survival) {
                return;
            }
            int rect = 0;
            switch (endKind) {
                case 0:
                    rect = numberIndexTable[11][0];
                    break;
                case 1:
                    rect = numberIndexTable[10][0];
                    break;
                case 2:
                    rect = numberIndexTable[12][0];
                    break;
                case 3:
                    rect = numberIndexTable[13][0];
                    break;
                default:
                    break;
            }
            srcX = numberRects[rect][0];
            srcY = numberRects[rect][1];
            w = numberRects[rect][2];
            h = numberRects[rect][3];
        } else {
            if (playerMove != 35 && opponentMove != 35) {
                return;
            }
            if (training || Rocky.g_pr_stage == 13 && !survival) {
                return;
            }
            // A downed opponent in survival shows glyph 12 instead of a count.
            if (survival && opponentMove == 35) {
                int rect = numberIndexTable[12][0];
                srcX = numberRects[rect][0];
                srcY = numberRects[rect][1];
                w = numberRects[rect][2];
                h = numberRects[rect][3];
                int x = 88 - (w >> 1);
                int y = 55 - (h >> 1) + 15;
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, w, h);
                g.drawImage(textImage, x - srcX, y - srcY, 0);
                return;
            }
            // The count is whole seconds down, capped at 9. For example, finishTimer 3400 shows
            // glyph 3, which maps to rect 13.
            int count = finishTimer / 1000;
            if (count > 9) {
                count = 9;
            }
            // The capped value draws glyphs 0 and 9 centred as a pair.
            if (count == 9) {
                /* two glyphs side by side */
                int first = numberIndexTable[0][0];
                int second = numberIndexTable[9][0];
                int totalWidth = numberRects[first][2] + numberRects[second][2];
                srcX = numberRects[first][0];
                srcY = numberRects[first][1];
                w = numberRects[first][2];
                h = numberRects[first][3];
                int x = 88 - (totalWidth >> 1);
                int y = 55 - (h >> 1) + 15;
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, w, h);
                g.drawImage(textImage, x - srcX, y - srcY, 0);
                x += w;
                int secondSrcX = numberRects[second][0];
                int secondSrcY = numberRects[second][1];
                int secondW = numberRects[second][2];
                int secondH = numberRects[second][3];
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, secondW, secondH);
                g.drawImage(textImage, x - secondSrcX, y - secondSrcY, 0);
                return;
            }
            int rect = numberIndexTable[count][0];
            srcX = numberRects[rect][0];
            srcY = numberRects[rect][1];
            w = numberRects[rect][2];
            h = numberRects[rect][3];
        }
        int x = 88 - (w >> 1);
        int y = 55 - (h >> 1) + 15;
        g.setClip(0, 0, 176, 220);
        g.clipRect(x, y, w, h);
        g.drawImage(textImage, x - srcX, y - srcY, 0);
    }

    /**
     * Story mode outside stage 13 shows roundTimer as m:ss centred at y 28. Other bouts show a
     * fixed 11 by 7 cut of clockImage.
     */
    private void paintClock(final Graphics g) {
        if (!training && !survival && !(Rocky.g_pr_stage == 13)) {
            // The clock reads 0 after finishRound. For example, roundTimer 95000 gives 95 s: 1,
            // the separator, 3 and 5.
            int seconds = !roundEnded ? roundTimer / 1000 : 0;
            int minutes = seconds / 60;
            int rest = seconds % 60;
            int tens = rest / 10;
            int ones = rest % 10;
            // The four glyph widths are summed so the group is centred on the 176 px width.
            int x = (176 - (digitRects[minutes][2] + digitRects[10][2]
                    + digitRects[tens][2] + digitRects[ones][2])) / 2;
            int y = 28;
            for (int i = 0; i < 4; i++) {
                int digit;
                switch (i) {
                    case 0:
                        digit = minutes;
                        break;
                    case 1:
                        digit = 10;
                        // The separator sits 1 px lower; the next case moves y back.
                        y++;
                        break;
                    case 2:
                        digit = tens;
                        y--;
                        break;
                    default:
                        digit = ones;
                        break;
                }
                int srcX = digitRects[digit][0];
                int srcY = digitRects[digit][1];
                int w = digitRects[digit][2];
                int h = digitRects[digit][3];
                g.setClip(0, 0, 176, 220);
                // setClip replaces the full-screen clip, which here has the same effect as
                // clipRect inside it.
                g.setClip(x, y, w, h);
                g.drawImage(clockImage, x - srcX, y - srcY, 0);
                x += w;
            }
            g.setClip(0, 0, 176, 220);
            return;
        }
        g.setClip(0, 0, 176, 220);
        g.setClip(83, 27, 11, 7);
        // Drawing at y -13 under a clip from y 27 shows sheet rows 40 to 46.
        g.drawImage(clockImage, 83, -13, 0);
    }

    /**
     * Blinks string 559 at (112, 200): it is drawn on four paints, then one paint is skipped while
     * messageFrames resets.
     */
    private void paintMessage(final Graphics g) {
        if (messageFrames > 3) {
            messageFrames = 0;
            return;
        }
        g.setClip(0, 0, 176, 220);
        String str = Rocky.g_strings.get(559);
        // Font.getFont(64, 1, 16) is the MIDP proportional face, bold, large; colour 16777215 is
        // 0xFFFFFF, and anchor 20 is TOP | LEFT.
        Font font = Font.getFont(64, 1, 16);
        g.setClip(0, 0, 176, 220);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString(str, 112, 200, 20);
        messageFrames++;
    }

    /**
     * Starts a scrolling message at the right edge. While 557 is showing, only -1 or 556 can
     * replace it. While 558 is showing, nothing replaces it as long as the opponent is holding.
     */
    private void showMessage(int msgId) {
        if (messageId == 557 && msgId != -1 && msgId != 556) {
            return;
        }
        if (messageId == 558 && opponentHolding) {
            return;
        }
        messageId = msgId;
        messageX = 176;
    }

    /**
     * Moves the message 10 px left on every paint. Nothing here clears it, so it scrolls off
     * screen and stays set until showMessage replaces it.
     */
    private void paintFloatingText(final Graphics g) {
        if (messageId == -1) {
            return;
        }
        messageX -= 10;
        g.setClip(0, 0, 176, 220);
        String str = Rocky.g_strings.get(messageId);
        Font font = Font.getFont(64, 1, 16);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString(str, messageX, 200, 20);
    }

    @Override
    public final void paint(final Graphics g) {
        // Any exception ends the paint quietly, leaving the later layers undrawn for that frame.
        try {
            // Paused with no story scene draws nothing. Paused behind a story scene draws only the
            // ring and the black band from y 162.
            if (paused && Rocky.g_storyScene == null) {
                return;
            }
            if (paused && Rocky.g_storyScene != null) {
                paintBackground(g);
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 162, 176, 58);
                return;
            }
            g.setClip(0, 0, 176, 220);
            // Back-to-front order: the opponent is drawn over the player, and the band from y 162
            // covers whatever the fighters draw below that line.
            paintBackground(g);
            paintPlayer(g);
            paintOpponent(g);
            if (effectId != -1) {
                paintEffect(g);
            }
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 162, 176, 58);

            paintHud(g);
            paintClock(g);
            paintCountdown(g);
            paintFloatingText(g);
            if (showMessage) {
                paintMessage(g);
            }

            // Clearing drawn lets the next update tick run one logic step.
            drawn = false;
        } catch (java.lang.Exception e) {
        }
    }

    /**
     * Starts a player move from input. It is ignored while the clock is stopped and accepted only
     * from idle 24 or rope move 36; starting from 36 also moves slideX 4 away from the +44 rope.
     */
    private void handleHit(int moveIndex, boolean isPlayer) {
        if (timerStopped) {
            return;
        }
        if (isPlayer) {
            if ((playerMove == 24) || (playerMove == 36)) {
                if (playerMove == 36) {
                    slideX -= 4;
                }
                if ((moveIndex == 18) && (isPlayer)) {
                    tauntCount = 0;
                }
                // Moves 0, 9, 3 and 6 open the recovery window that locks UP, DOWN and FIRE.
                if ((moveIndex == 0) || (moveIndex == 9) || (moveIndex == 3) || (moveIndex == 6)) {
                    recoveryTimer = cooldownTicks;
                }

                // Move 9, which UP starts at comboCount 3, restarts the count at 1.
                if (moveIndex == 9) {
                    comboCount = 1;
                }
                setMove(moveIndex, true);
            }
        }
    }

    /**
     * Advances the player's move state machine once per tick. Idle 24 has no timeout and waits for
     * input; other moves change when playerMoveTimer runs out, following the branches below.
     */
    private void updateState(final int dt) {
        if (playerMove == 24) {
            return;
        }
        // Move 21 waits for an opponent strike step: strikes 1, 10, 7 and 16 make it 22, and 4 and
        // 13 make it 23. Otherwise it stays 21 until LEFT is released or the game pauses, since
        // its timer is not counted.
        if (playerMove == 21) {
            if (reactionArmed && !reactionFired) {
                reactionFired = true;
            }

            if ((opponentMove == 1) || (opponentMove == 10) ||
                    (opponentMove == 7) || (opponentMove == 16)) {
                setMove(22, true);
            } else if ((opponentMove == 4) || (opponentMove == 13)) {
                setMove(23, true);
            } else {
                return;
            }

            // Picks the player's animation for the new move.
            setOpponentTurn(playerMove, -1);
            playerFrame = 0;
        }

        // On the ropes, every tick rolls 1 to 100 against mashCount, before any timer. At or below
        // it, the player leaves with move 0 and slideX drops by 4. Otherwise move 36 restarts
        // along with its 625 ms timer.
        if (playerMove >= 36) {
            int chance = Rocky.randomInt(1, 100);
            if (chance <= mashCount) {
                setMove(0, true);
                slideX -= 4;
                knockedBack = true;
                return;
            }
            setMove(36, true);
            return;
        }

        playerMoveTimer -= dt;
        if (holdTimer > 0) {
            holdTimer -= dt;
        }
        if (playerMoveTimer > 0) {
            return;
        }

        // A hold that runs out heals 5 to 10 percent of max health and returns to idle, unless the
        // player is in 23, 30, 31 or 35.
        if ((holding) && (holdTimer <= 0)) {
            holdTimer = 0;
            holding = false;
            if ((playerMove != 30) && (playerMove != 31) && (playerMove != 23) && (playerMove != 35)) {
                playerHealth += Rocky.randomInt(playerMaxHealth * 5 / 100,
                        playerMaxHealth * 10 / 100);
                if (playerHealth > playerMaxHealth) {
                    playerHealth = playerMaxHealth;
                }
                setMove(24, true);
                return;
            }
        }

        // Moves 22 and 23 go back to idle when their time is up.
        if ((playerMove >= 22) && (playerMove <= 23)) {
            setMove(24, true);
            return;
        }
        // Moves 25 to 29 end in idle; setMove turns that idle back into 29 while the hold lasts.
        if ((playerMove >= 24) && (playerMove < 30)) {
            setMove(24, true);
        } else if ((playerMove == 30) || (playerMove == 31)) {
            holding = false;
            if (playerMove == 31) {
                slideX -= 2;
            }
            setMove(35, true);
            spawnSweat(endKind);
        } else if (playerMove == 35) {
            if (finishReady) {
                setMove(33, false);
                endTimer = 0;
                roundOver = true;
                playerMoveTimer = 10000;
                return;
            }
            setMove(32, true);
            resetSweat();
        } else if (playerMove == 32) {
            // Getting up restarts the round clock.
            timerStopped = false;
            setMove(24, true);
        } else if ((playerMove == 33) || (playerMove == 34)) {
            return;
        } else {
            int iTime = playerMove % 3;
            if (iTime == 2) {
                setMove(24, true);
            } else {
                iTime = playerMove + 1;
                setMove(iTime, true);
            }
        }
        // Counter 0 always takes the main animation entry.
        setOpponentTurn(playerMove, 0);

        playerFrame = 0;
    }

    /**
     * Opponent counterpart of updateState, with the attack queue added. Idle 24 pulls the next
     * queued move, and a finished attack either continues the queue or, after moves 20 and 23, may
     * counter at once.
     */
    private void updateOpponent(final int dt) {
        if (roundOver) {
            return;
        }

        opponentMoveTimer -= dt;
        if (opponentHoldTimer > 0) {
            opponentHoldTimer -= dt;
        }
        if (opponentMoveTimer > 0) {
            return;
        }

        // A hold that runs out heals 5 to 10 percent of max health and goes idle, which also
        // refills the queue.
        if ((opponentHolding) && (opponentHoldTimer <= 0)) {
            opponentHoldTimer = 0;
            opponentHolding = false;
            if ((opponentMove != 30) && (opponentMove != 31) && (opponentMove != 23) && (opponentMove != 35)) {
                opponentHealth += Rocky.randomInt(opponentMaxHealth * 5 / 100,
                        opponentMaxHealth * 10 / 100);
                if (opponentHealth > opponentMaxHealth) {
                    opponentHealth = opponentMaxHealth;
                }
                idleMove();
                return;
            }
        }

        // Resets the frame remainder for the move about to start.
        opponentFrameTicks = 0;
        if ((opponentMove == 30) || (opponentMove == 31)) {
            opponentHolding = false;
            if (opponentMove == 31) {
                slideX += 2;
            }
            setMove(35, false);
            // A downed opponent in survival spawns no sweat.
            if (!survival)
                spawnSweat(endKind);
        } else if (opponentMove == 35) {
            if (finishReady) {
                setMove(33, true);
                endTimer = 0;
                roundOver = true;
                opponentMoveTimer = 10000;
                return;
            }

            setMove(32, false);
            resetSweat();
        } else if (opponentMove == 32) {
            timerStopped = false;
            idleMove();
        } else if ((opponentMove == 33) || (opponentMove == 34)) {
            return;
        } else if ((opponentMove == 26) || (opponentMove == 27) ||
                (opponentMove == 28)) {
            // Hit reactions 26 to 28 return to idle, or to the hold 29 while the opponent is
            // holding.
            if (!opponentHolding) {
                idleMove();
            } else {
                setMove(29, false);
            }
        } else if (opponentMove == 29) {
            // Leaving the hold clears hitFlags before going idle.
            for (int i = 0; i < 3; i++) {
                hitFlags[i] = 0;
            }
            idleMove();
        } else if (opponentMove == 24) {
            // Idle ends by starting the next queued move, or by refilling the queue when it is
            // empty.
            playNextMove();
        } else if (opponentMove == 25) {
            idleMove();
        } else if (opponentMove >= 36) {
            int chance = Rocky.randomInt(1, 100);
            if ((chance <= moveStats[opponentIndex][15] / 4)
                    || (opponentMove == 36)) {
                playNextMove();
                slideX += 4;
                knockedBack = true;
            } else {
                setMove(36, false);
            }
        } else {
            int iTime = opponentMove % 3;
            if (iTime == 2) {
                // After move 20 or 23, a 1 to 100 roll below 50 + 5 × opponentIndex (index 6
                // counts as 0) writes type 0 into queue slot 0 and plays the next queued move. For
                // example, index 3 needs a roll under 65.
                if ((opponentMove == 20) || (opponentMove == 22) || (opponentMove == 23)) {
                    int chance = Rocky.randomInt(1, 100);
                    int offset = 0;
                    if (opponentIndex != 6) {
                        offset = opponentIndex;
                    }
                    if (chance < 50 + offset * 5) {
                        queuedMoves[0] = 0;
                        playNextMove();
                    } else {
                        idleMove();
                    }
                } else {
                    playNextMove();
                }
            } else {
                iTime = opponentMove + 1;
                setMove(iTime, false);
            }
        }
        // Matches the animation to the new move. The early returns above leave this to
        // updateFacing on the next tick.
        opponentAnimIndex = nextMoveTable[opponentMove];

        opponentFrame = 0;
    }

    /**
     * The single place either fighter's move changes. It clamps slideX, redirects idle to the hold
     * 29 or rope move 36, sets the move's timer in ms, and may start a hit effect.
     */
    private void setMove(int index, boolean isPlayer) {
        if (slideX < -44) {
            slideX = -44;
        }
        if (slideX > 44) {
            slideX = 44;
        }
        if (isPlayer) {
            // Idle becomes the hold while holding. At slideX 44 it becomes rope move 36, and on
            // the first entry since mashCount was cleared, message 557 shows and mashCount starts
            // at 1.
            if (holding && (index == 24)) {
                index = 29;
            } else if ((slideX == 44) && (index == 24)) {
                if (mashCount == 0) {
                    mashCount = 1;
                    showMessage(557);
                }
                index = 36;
            }
            playerMove = index;
            playerFrame = 0;
            // Moves below 21 take their time from moveTimings. For example, move 1 reads [0][1] =
            // 1, so 125 ms.
            if (playerMove < 21) {
                int x = playerMove / 3;
                int y = playerMove % 3;
                playerMoveTimer = moveTimings[x][y] * 125;
                playerSubTimer = 0;
            } else {
                // Entering 29 starts the 6000 ms hold once; entering it again while holding keeps
                // the remaining timer.
                if (playerMove == 29) {
                    if (!holding) {
                        holding = true;
                        holdTimer = 6000;
                        playerMoveTimer = 6000;
                    }
                } else if (playerMove == 21) {
                    playerMoveTimer = 5000;
                    playerSubTimer = 0;
                } else if (playerMove == 22) {
                    playerMoveTimer = moveTimings[7][1] * 125;
                    playerSubTimer = 0;
                } else if (playerMove == 23) {
                    playerMoveTimer = moveTimings[7][1] * 125;
                    playerSubTimer = 0;
                } else if (playerMove == 35) {
                    finishTimer = 0;
                    if (training || ((Rocky.g_pr_stage == 13) && !survival)) {
                        playerMoveTimer = 2000;
                    } else {
                        playerMoveTimer = Rocky.randomInt(
                                ((roundIndex / 2) + 1),
                                ((roundIndex / 2) + playerKnockdowns + 1))
                                * 4 * 125 * 8;
                    }

                    // May end the bout at once if shouldCounter decides the player stays down.
                    scheduleMove(true);
                } else if ((playerMove == 30) || (playerMove == 31)) {
                    playerSubTimer = 0;
                    playerOffsetX = 0;
                    playerOffsetY = 0;
                    // Message 556 always shows in survival, and in story bouts outside the
                    // scripted rounds and stage 13.
                    if (!training && ((Rocky.g_pr_stage != 5) || (roundIndex != 2))
                            && ((Rocky.g_pr_stage != 9) || (roundIndex != 0)) && (Rocky.g_pr_stage != 13)
                            || survival) {
                        showMessage(556);
                    }

                    playerMoveTimer = hitTimings[playerMove - 24] * 125;
                } else if (playerMove == 32) {
                    // Getting up heals 25 to 33 percent in survival or 25 to 40 percent otherwise,
                    // and gives the opponent 5 percent.
                    if (survival) {
                        playerHealth += Rocky.randomInt(playerMaxHealth * 25 / 100,
                                playerMaxHealth * 33 / 100);
                    } else {
                        if (playerKnockdowns < 2) {
                            playerHealth += Rocky.randomInt(playerMaxHealth * 25 / 100,
                                    playerMaxHealth * 40 / 100);
                        } else {
                            playerHealth += Rocky.randomInt(playerMaxHealth * 25 / 100,
                                    playerMaxHealth * 40 / 100);
                        }
                    }
                    if (playerHealth > playerMaxHealth) {
                        playerHealth = playerMaxHealth;
                    }
                    opponentHealth += opponentMaxHealth * 5 / 100;
                    if (opponentHealth > opponentMaxHealth) {
                        opponentHealth = opponentMaxHealth;
                    }
                    // Offsets of 50, 50 last until updateAnim sets move 32's frame offsets.
                    playerOffsetX = 50;
                    playerOffsetY = 50;

                    playerMoveTimer = hitTimings[playerMove - 24] * 125;
                    playerSubTimer = playerMoveTimer;
                } else {
                    playerSubTimer = 0;
                    playerMoveTimer = hitTimings[playerMove - 24] * 125;
                }
            }
            // Hit reactions 26 and 27 and knockdowns 30 and 31 start one of three effects on this
            // fighter unless a 1 to 100 roll reaches 99; the opponent branch below does the same.
            if (playerMove == 26) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), true);
                }
            }
            if (playerMove == 27) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), true);
                }
            }

            if ((playerMove == 30) || (playerMove == 31)) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), true);
                }
            }
        } else {
            // Opponent idle becomes the hold while holding, or rope move 36 at slideX -44; no mash
            // count applies on this side.
            if (opponentHolding && (index == 24)) {
                index = 29;
            } else if ((slideX == -44) && (index == 24)) {
                index = 36;
            }
            opponentMove = index;

            opponentFrame = 0;
            if (opponentMove < 21) {
                int x = opponentMove / 3;
                int y = opponentMove % 3;
                // For example, opponent move 3 reads frameTimings[index][1][0] = 2, so 250 ms.
                opponentMoveTimer = frameTimings[opponentIndex][x][y] * 125;
            } else if (opponentMove == 22) {
                opponentMoveTimer = frameTimings[opponentIndex][7][1] * 125;
            } else if (opponentMove == 23) {
                opponentMoveTimer = frameTimings[opponentIndex][7][1] * 125;
            } else if (opponentMove == 29) {
                if (!opponentHolding) {
                    opponentHolding = true;
                    opponentHoldTimer = 6000;
                    opponentMoveTimer = 6000;
                    if (training) {
                        showMessage(558);
                    }
                } else {
                    // Entering the hold again keeps the hold time that is left.
                    opponentMoveTimer = opponentHoldTimer;
                }
            } else if (opponentMove == 24) {
                // For example, idleMin 5 and idleMax 10 give 625 to 1250 ms, drawn again each time
                // the opponent goes idle.
                opponentMoveTimer = Rocky.randomInt(idleMin, idleMax) * 125;
            } else if (opponentMove == 36) {
                // The rope spell lasts 30 to 60 ticks of 125 ms.
                opponentMoveTimer = Rocky.randomInt(30, 60) * 125;
            } else if (opponentMove == 35) {
                finishTimer = 0;
                if (training || ((Rocky.g_pr_stage == 13) && !survival)) {
                    opponentMoveTimer = 2000;
                } else {
                    // Down time is 2 to 3 s after the first knockdown and 4 to 6 s otherwise, in
                    // whole seconds.
                    if (opponentKnockdowns == 1) {
                        opponentMoveTimer = Rocky.randomInt(2, 3) * 125 * 8;
                    } else {
                        opponentMoveTimer = Rocky.randomInt(4, 6) * 125 * 8;
                    }
                }

                scheduleMove(false);
            } else if ((opponentMove == 30) || (opponentMove == 31)) {
                // Clears playerSubTimer, which both idle bobs read.
                playerSubTimer = 0;
                opponentOffsetX = 0;
                opponentOffsetY = 0;
                opponentMoveTimer = attackTimings[opponentIndex][opponentMove - 24] * 125;
            } else if (opponentMove == 32) {
                if (opponentKnockdowns < 2) {
                    opponentHealth += Rocky.randomInt(opponentMaxHealth * 25 / 100,
                            opponentMaxHealth * 40 / 100);
                } else {
                    opponentHealth += Rocky.randomInt(opponentMaxHealth * 25 / 100,
                            opponentMaxHealth * 40 / 100);
                }
                if (opponentHealth > opponentMaxHealth) {
                    opponentHealth = opponentMaxHealth;
                }
                // The player gains 5 percent when the opponent gets up.
                playerHealth += playerMaxHealth * 5 / 100;
                if (playerHealth > playerMaxHealth) {
                    playerHealth = playerMaxHealth;
                }
                opponentOffsetX = 50;
                opponentOffsetY = 50;

                opponentMoveTimer = attackTimings[opponentIndex][opponentMove - 24] * 125;
                playerSubTimer = opponentMoveTimer;
            } else {
                opponentMoveTimer = attackTimings[opponentIndex][opponentMove - 24] * 125;
            }
            if (opponentMove == 26) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), false);
                }
            }
            if (opponentMove == 27) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), false);
                }
            }
            if ((opponentMove == 30) || (opponentMove == 31)) {
                int choice = Rocky.randomInt(1, 100);
                if (choice >= 99) {
                } else {
                    setEffect(0 + Rocky.randomInt(0, 2), false);
                }
            }
        }
    }

    /**
     * Starts effect index at frame 0 on the chosen fighter. Only one effect runs at a time, so a
     * new one replaces the old.
     */
    private void setEffect(int index, boolean onPlayer) {
        effectOnPlayer = onPlayer;
        effectId = index;
        effectFrame = 0;
    }

    /**
     * Keeps the opponent idle during the intro and while the player is knocked down, down or
     * getting up, and lets an idle opponent react to a player attack.
     */
    private void updateAI() {
        int offset;
        // Calling idleMove every tick resets the idle timer and the queue, so no attack starts
        // while these conditions hold. A holding opponent and moves 33 and 34 are left alone.
        if ((introTimer < 4000) || (playerMove == 30) || (playerMove == 31) || (playerMove == 35) || (playerMove == 32)) {
            if (opponentMove == 33) {
                return;
            }
            if (opponentMove == 34) {
                return;
            }
            idleMove();
        }

        // Only the idle case, -2, can lead to a reaction below; the hold, -1, and moves outside
        // the switch return.
        switch (opponentMove) {
            case 0:
            case 1:
                offset = 0;
                break;
            case 2:
                offset = 3;
                break;
            case 3:
            case 4:
                offset = 1;
                break;
            case 5:
                offset = 4;
                break;
            case 6:
            case 7:
                offset = 2;
                break;
            case 8:
                offset = 5;
                break;
            case 24:
                offset = -2;
                break;
            case 29:
                offset = -1;
                break;
            default:
                return;
        }

        if (offset == -1) {
            return;
        }

        /* while idle the opponent may block or dodge the player's attack */
        if (offset == -2) {
            // Against player moves 0, 1, 6, 7, 9 and 10, the idle opponent reacts with chance
            // column 12. It then takes 22 if a second roll exceeds column 14 or the player is in 0
            // or 1, else 18. For example, row 0 reacts 45 percent of the time and picks 22 for
            // rolls above 60.
            if ((playerMove == 6) || (playerMove == 0)
                    || (playerMove == 7) || (playerMove == 1) ||
                    (playerMove == 9) || (playerMove == 10)) {
                int chance = Rocky.randomInt(1, 100);
                if (chance <= moveStats[opponentIndex][12]) {
                    chance = Rocky.randomInt(1, 100);
                    if ((chance > moveStats[opponentIndex][14])
                            || (playerMove == 0)
                            || (playerMove == 1)) {
                        setMove(22, false);
                    } else {
                        opponentTauntCount = 0;
                        setMove(18, false);
                    }
                }
            } else if ((playerMove == 3) || (playerMove == 4)) {
                int chance = Rocky.randomInt(1, 100);
                if (chance <= moveStats[opponentIndex][12]) {
                    chance = Rocky.randomInt(1, 100);
                    if (chance > moveStats[opponentIndex][14]) {
                        setMove(23, false);
                    } else {
                        opponentTauntCount = 0;
                        setMove(18, false);
                    }
                }
            }
        }
    }

    /**
     * Refills the opponent's queue with move types (0 to 3) and rewinds it to slot 0.
     */
    private void chooseMoves() {
        // With a full guard and the player at 0 health, the queue is a single type 2.
        if ((opponentGuard >= 100) && (playerHealth <= 0)) {
            queuedMoveCount = 1;
            queuedMoves[0] = 2;
            queueIndex = 0;
            return;
        }

        int count = 0;
        int attackCount = Rocky.randomInt(moveStats[opponentIndex][19],
                moveStats[opponentIndex][20]);
        // The scripted story rounds use fixed sequences instead of rolls.
        if ((Rocky.g_pr_stage == 5) && !training && !survival && (roundIndex == 2)) {
            queuedMoveCount = 1 + 8;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 3;
            queuedMoves[count++] = 2;
            queuedMoves[count++] = 2;

            queueIndex = 0;
            return;
        } else if ((Rocky.g_pr_stage == 9) && !training && !survival && (roundIndex == 0)) {
            queuedMoveCount = 1 + 17;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 3;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 3;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 1;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 0;
            queuedMoves[count++] = 3;
            queuedMoves[count++] = 2;
            queuedMoves[count++] = 2;
            queuedMoves[count++] = 2;
            queuedMoves[count++] = 2;

            queueIndex = 0;
            return;
        }
        // For each slot: type 2 if a 0 to 99 roll is under column 10 and the guard is full.
        // Otherwise a second roll picks 0 under column 6, 1 under columns 6 plus 8, and 0 above
        // that. For example, row 0 gives 70 percent type 0 and 30 percent type 1.
        queuedMoveCount = attackCount;
        for (int i = 0; i < attackCount; i++) {
            int chance = Rocky.randomInt(0, 99);
            if ((chance < moveStats[opponentIndex][10])
                    && (opponentGuard >= 100)) {
                queuedMoves[i] = 2;
            } else {
                chance = Rocky.randomInt(0, 99);
                if (chance < moveStats[opponentIndex][6]) {
                    queuedMoves[i] = 0;
                } else if (chance < (moveStats[opponentIndex][6] + moveStats[opponentIndex][8])) {
                    queuedMoves[i] = 1;
                } else {
                    queuedMoves[i] = 0;
                }
            }
        }

        queueIndex = 0;
    }

    /**
     * Puts the opponent into idle and refills the queue, unless it is holding.
     */
    private void idleMove() {
        if (opponentHolding) {
            return;
        }
        setMove(24, false);

        chooseMoves();
    }

    /**
     * Starts the next queued type as move type × 3 (0, 3, 6 or 9). After the last slot the count
     * drops to 0, so the next call goes idle and refills.
     */
    private void playNextMove() {
        if (queuedMoveCount > 0) {
            byte moveType = queuedMoves[queueIndex];
            if (!reactionArmed) {
                reactionArmed = true;
            }
            setMove(moveType * 3, false);
            queueIndex++;
            if (queueIndex >= queuedMoveCount) {
                queuedMoveCount = 0;
            }
        } else {
            idleMove();
        }
    }

    /* Resolves an opponent attack landing on the player. */
    private boolean tryPlayerHit() {
        // No hit lands while the player is already in a hit reaction, knocked down or down.
        if ((playerMove == 30)
                || (playerMove == 31) || (playerMove == 35)
                || (playerMove == 27) || (playerMove == 26)
                || (playerMove == 28)) {
            return false;
        }
        // Only strike steps 1, 4, 7, 10, 13 and 16 deal damage, and this check runs every tick.
        // The hit reactions 26 to 28 it switches to are what stop one strike from landing again.
        if ((opponentMove != 1) && (opponentMove != 4) && (opponentMove != 7) && (opponentMove != 10)
                && (opponentMove != 13) && (opponentMove != 16)) {
            return false;
        }
        // Moves 18 to 20 avoid the hit completely and count a guard; training also earns a speed
        // point.
        if ((playerMove == 18)
                || (playerMove == 19) || (playerMove == 20)) {
            if (training) {
                speedPoints++;
            }
            playerGuardCount++;
            return false;
        }
        int damage = 0;
        switch (opponentMove) {
            case 1:
            case 10:
                damage = opponentStaminaA;
                break;
            case 4:
            case 13:
                damage = opponentStaminaB;
                break;
            case 7:
            case 16:
                damage = opponentStaminaC;
                break;
            default:
                break;
        }

        // Moves 21 to 23 halve the damage without pushback. Otherwise the player is pushed toward
        // +44: by 4 for move 7, 2 for move 1 and 3 for the rest.
        if ((playerMove == 21) || (playerMove == 22)
                || (playerMove == 23)) {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(2, false);
            }
            damage /= 2;
        } else if (opponentMove == 7) {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(5, false);
            }
            slideX += 4;
        } else if (opponentMove != 1) {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(4, false);
            }
            slideX += 3;
        } else {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(3, false);
            }
            slideX += 2;
        }
        // A hit with no damage counts as not landed.
        if (damage <= 0) {
            return false;
        }
        playerDamageTaken += damage;
        playerHealth -= damage;
        if (playerHealth < 0) {
            playerHealth = 0;
        }
        // A hit that drops health to 0 starts the hold and moves 20 guard points from the player
        // to the opponent.
        if ((playerHealth <= 0) && (playerMove != 29)) {
            setMove(29, true);
            playerGuard -= 20;
            opponentGuard += 20;
            if (playerGuard < 0) {
                playerGuard = 0;
            }
            if (opponentGuard > 100) {
                opponentGuard = 100;
            }
        } else if ((playerHealth <= 0) && (opponentMove == 7)) {
            turnAround(true, slideX < 40);
            playerGuard = 20;
            opponentGuard = 80;
        } else {
            // Other hits outside 21 to 23 move 12 guard points, except in the scripted rounds, add
            // training health points, and start reaction 26, 27 or 28, or 37 or 38 on the ropes.
            if ((playerMove != 21) && (playerMove != 22) && (playerMove != 23)) {
                if (((Rocky.g_pr_stage != 5) || (roundIndex != 2))
                        && ((Rocky.g_pr_stage != 9) || (roundIndex != 0)) || training
                        || survival) {
                    opponentGuard += 12;
                    if (opponentGuard > 100) {
                        opponentGuard = 100;
                    }
                    playerGuard -= 12;
                    if (playerGuard < 0) {
                        playerGuard = 0;
                    }
                }
                int hitMove;
                if ((opponentMove == 4) || (opponentMove == 13)) {
                    if (training) {
                        healthPoints += 2;
                    }
                    hitMove = (playerMove >= 36 ? 38
                            : 27);
                } else if ((opponentMove == 7) || (opponentMove == 16)) {
                    if (training) {
                        healthPoints += 2;
                    }
                    hitMove = (playerMove >= 36 ? 37
                            : 28);
                } else {
                    if (training) {
                        healthPoints++;
                    }
                    hitMove = (playerMove >= 36 ? 37
                            : 26);
                }

                setMove(hitMove, true);
            }
            // Picks the player's animation again, possibly the alternative entry for moves 0 to 9.
            setOpponentTurn(playerMove, -1);
        }
        return true;
    }

    /**
     * Sets the player's animation index for a move. Counter 1 forces entry move + 9, counter -1
     * picks it at random for moves up to 9, and any other case uses the main entry. No opponent
     * field changes.
     */
    private void setOpponentTurn(final int move, final int counter) {
        int n = counter == 1 ? 1 : (move <= 9 && counter != 0 ? Rocky.randomInt(0, 1) : 0);
        if (n == 0) {
            playerAnimIndex = nextMoveTable[playerMove];
        } else {
            playerAnimIndex = nextMoveTable[playerMove + 9];
        }
    }

    /* Resolves a player attack landing on the opponent. */
    private boolean tryOpponentHit() {
        // No hit lands while the opponent is in a hit reaction, knocked down or down.
        if ((opponentMove == 30)
                || (opponentMove == 31) || (opponentMove == 35)
                || (opponentMove == 27) || (opponentMove == 28)
                || (opponentMove == 26)) {
            return false;
        }
        // Only the player's strike steps 1, 4, 7 and 10 deal damage.
        if ((playerMove != 1) && (playerMove != 4) && (playerMove != 7) && (playerMove != 10)) {
            return false;
        }
        // Opponent move 19 avoids the hit and ends the combo.
        if (opponentMove == 19) {
            comboCount = 0;
            return false;
        }
        int damage = 0;
        switch (playerMove) {
            case 1:
            case 10:
                damage = playerStamina;
                break;
            case 4:
                damage = staminaStepA;
                break;
            case 7:
                damage = staminaStepB;
                break;
            default:
                break;
        }

        // Every landed strike deals at least 3.
        if (damage < 3) {
            damage = 3;
        }

        // Opponent move 22 or 23 halves the damage and adds 125 ms to the player's recovery.
        if ((opponentMove == 22) || (opponentMove == 23)) {
            damage /= 2;
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(2, false);
            }
            recoveryTimer += 125;
        } else if (playerMove == 7) {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(5, false);
            }
            slideX -= 4;
        } else if (playerMove != 1) {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(4, false);
            }
            slideX -= 3;
        } else {
            if (Rocky.g_profileLoaded) {
                Rocky.playSound(3, false);
            }
            slideX -= 2;
        }
        if (damage <= 0) {
            comboCount = 0;
            return false;
        }
        // In training, moves 1 and 10 earn speed points, and moves 4, 7 and 10 earn power points.
        if (training) {
            if (playerMove == 1) {
                speedPoints++;
            } else {
                if (playerMove == 10) {
                    speedPoints++;
                }
                powerPoints++;
            }
        }
        playerDamage += damage;

        playerHits++;

        // Story stage 9 counts the damage and the hit but leaves the opponent's health as it was.
        if ((Rocky.g_pr_stage == 9) && !training && !survival) {
            damage = 0;
        }
        opponentHealth -= damage;
        if (opponentHealth < 0) {
            opponentHealth = 0;
        }
        // A hit that drops the opponent to 0 starts its hold and moves 20 guard points to the
        // player.
        if ((opponentHealth <= 0) && (opponentMove != 29)) {
            setMove(29, false);
            playerGuard += 20;
            opponentGuard -= 20;
            if (opponentGuard < 0) {
                opponentGuard = 0;
            }
            if (playerGuard > 100) {
                playerGuard = 100;
            }
        } else if ((opponentHealth <= 0) && (playerMove == 7)) {
            // While the opponent is holding at 0 health, move 7 knocks it down: in place when
            // slideX is above -40, with a slide otherwise.
            turnAround(false, slideX > -40);
            if (((Rocky.g_pr_stage != 5) || (roundIndex != 2))
                    && ((Rocky.g_pr_stage != 9) || (roundIndex != 0)) || training
                    || survival) {
                opponentGuard = 20;
                playerGuard = 80;
            }
        } else {
            if ((opponentMove == 22) || (opponentMove == 23)) {
                comboCount = 0;
            } else {
                if (((Rocky.g_pr_stage != 5) || (roundIndex != 2))
                        && ((Rocky.g_pr_stage != 9) || (roundIndex != 0)) || training
                        || survival) {
                    playerGuard += 12;
                    if (playerGuard > 100) {
                        playerGuard = 100;
                    }
                    opponentGuard -= 12;
                    if (opponentGuard < 0) {
                        opponentGuard = 0;
                    }
                }
                int hitMove;
                if ((playerMove == 4) || (playerMove == 13)) {
                    comboCount = 0;
                    hitMove = (opponentMove >= 36 ? 38
                            : 27);
                } else if ((playerMove == 7) || (playerMove == 16)) {
                    comboCount = 0;
                    hitMove = (opponentMove >= 36 ? 37
                            : 28);
                } else {
                    // Landed moves 1 and 10 build the combo count, while 4 and 7 reset it.
                    comboCount++;
                    hitMove = (opponentMove >= 36 ? 37
                            : 26);
                }

                setMove(hitMove, false);
            }
            // Matches the opponent's animation to its move.
            opponentAnimIndex = nextMoveTable[opponentMove];
        }
        return true;
    }

    /**
     * Decides, when a fighter enters move 35, whether the downed fighter stays down for good; it
     * never does in training or story stage 13.
     */
    private boolean shouldCounter(boolean playerTurn) {
        int roll = Rocky.randomInt(1, 100);
        if (!training && ((Rocky.g_pr_stage != 13) || survival)) {
            // A downed player ends the bout only in the scripted story rounds.
            if (playerTurn) {
                return (((Rocky.g_pr_stage == 5) && (roundIndex == 2))
                        || ((Rocky.g_pr_stage == 9) && (roundIndex == 0))) && !training
                        && !survival;
            }
            // Outside story stages 1, 5 and 9, a downed opponent stays down with chance (dealt -
            // taken - 100) / 3, at least 0, plus 5 per round index, at most 75. For example, dealt
            // 250, taken 100 and round index 2 give 16 + 10 = 26.
            if (((Rocky.g_pr_stage != 1) && (Rocky.g_pr_stage != 5) && (Rocky.g_pr_stage != 9)) || survival
                    || training) {
                int chance = (playerDamage - playerDamageTaken - 100) / 3;
                if (chance < 0) {
                    chance = 0;
                }
                chance = chance + roundIndex * 5;
                if (chance > 75) {
                    chance = 75;
                }
                return roll < chance;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts a knockdown and starts move 30 in place, or move 31 with a 2-point slide; the round
     * clock stops.
     */
    private void turnAround(boolean isPlayer, boolean inPlace) {
        if (isPlayer) {
            playerKnockdowns++;
            if (inPlace) {
                setMove(30, true);
            } else {
                slideX -= 2;
                setMove(31, true);
            }
        } else {
            opponentKnockdowns++;
            if (inPlace) {
                setMove(30, false);
            } else {
                slideX += 2;
                setMove(31, false);
            }
        }

        timerStopped = true;
    }

    /**
     * Called when a fighter enters 35. If shouldCounter agrees, that side's timer becomes 10000 ms
     * and endFight marks the end.
     */
    private void scheduleMove(final boolean isPlayerTurn) {
        if (isPlayerTurn) {
            if (!shouldCounter(isPlayerTurn)) {
                return;
            }

            playerMoveTimer = 10000;
        } else {
            if (!shouldCounter(isPlayerTurn)) {
                return;
            }

            opponentMoveTimer = 10000;
        }
        endFight(isPlayerTurn);
    }

    /**
     * Ends the bout on points after the last round. Dealing more than taken wins outside stage 1,
     * with outcome 2 and endKind 2. Otherwise endKind is 3, with outcome 2 at stage 1 after
     * saving, or 3 elsewhere.
     */
    private void finishRound() {
        roundOver = true;
        endTimer = 0;
        timerStopped = true;
        roundEnded = true;
        if ((playerDamage > playerDamageTaken)
                && (Rocky.g_pr_stage != 1)) {
            endKind = 2;
            Rocky.g_fightOutcome = 2;
            // Move 33 goes to the player on a points win and to the opponent otherwise.
            setMove(33, true);
        } else {
            endKind = 3;
            byte slot;
            if (Rocky.g_pr_stage == 1) {
                Rocky.writeSave();
                Rocky.writeProfile();
                slot = 2;
            } else {
                slot = 3;
            }
            Rocky.g_fightOutcome = slot;
            setMove(33, false);
        }
    }

    /**
     * Marks a final knockdown; safe is true when the player is the one down. A downed opponent
     * gives outcome 0. A downed player gives outcome 2 after saving at stage 5 round 2 or stage 9,
     * else 3.
     */
    private void endFight(final boolean safe) {
        byte slot;
        finishReady = true;
        endKind = 0;
        timerStopped = true;
        if (!safe) {
            slot = 0;
        } else {
            if (((Rocky.g_pr_stage == 5) && (roundIndex == 2))
                    || (Rocky.g_pr_stage == 9)) {
                Rocky.writeSave();
                Rocky.writeProfile();
                slot = 2;
            } else {
                slot = 3;
            }
        }

        Rocky.g_fightOutcome = slot;
    }

    private void resetSweat() {
        sweatCount = 0;
        sweatActive = false;
    }

    /**
     * Places a particle at x 0 to 176 and y 100 to 135 (50 plus 50 to 85), and restarts its frame
     * counter.
     */
    private void randomizeSweat(final int index) {
        sweatY[index] = Rocky.randomInt(0, 176);
        sweatDelay[index] = Rocky.randomInt(50, 85);
        sweatX[index] = 0;
    }

    private void spawnSweat(final int difficulty) {
        int k = 0;
        if (difficulty == -1) {
            k = roundIndex > 1 && roundIndex < 5 ? 0 : 1;
        } else if (difficulty == 0) {
            k = roundIndex <= 1 || roundIndex >= 5 ? 2 : 1;
        } else if (difficulty == 1) {
            k = roundIndex <= 1 || roundIndex >= 5 ? 2 : 1;
        } else if (difficulty == 2 || difficulty == 3) {
            k = 1;
        }

        if (k == 0) {
            sweatCount = 1;
        }
        if (k == 1) {
            sweatCount = 2;
        }
        if (k == 2) {
            sweatCount = 4;
        }

        for (int i = 0; i < sweatCount; i++) {
            randomizeSweat(i);
            sweatX[i] -= i;
        }
        sweatActive = true;
    }

    public final void update(int tick, final int index) {
        try {
            if (training) {
                if (speedPoints >= 6) {
                    speedPoints -= 6;
                    if (statSpeed < Rocky.g_maxSpeed) {
                        statSpeed++;
                        showMessage(562);
                    }
                }
                if (powerPoints >= 3) {
                    powerPoints -= 3;
                    if (statPower < Rocky.g_maxPower) {
                        statPower++;
                        showMessage(560);
                    }
                }
                if (healthPoints >= 4) {
                    healthPoints -= 4;
                    if (statHealth < Rocky.g_maxHealth) {
                        statHealth++;
                        showMessage(561);
                    }
                }
            }

            if (paused) {
                return;
            }
            if (Rocky.g_loadingStage != -1) {
                loadPendingImage();
                if (Rocky.g_loadingStage != -1) {
                    Rocky.g_loadingStage++;
                }
                return;
            }

            int dt = tick;
            if (dt > 125) {
                dt = 125;
            }

            if (drawn)
                return;

            if (recoveryTimer > 0) {
                recoveryTimer -= dt;
                if (recoveryTimer < 0)
                    recoveryTimer = 0;
            }

            if (roundTimer <= 0) {
                nextRound();
            }
            blinkPhase = (blinkPhase + 1) % 3;
            if (survival) {
                Rocky.g_survivalTime += dt;
            }
            comboCol++;
            if (roundOver) {
                endTimer += dt;
                if (endTimer >= 3000) {
                    endRound(true);
                    return;
                }
            }
            /* round intro: fighters return to the centre, then the bell rings */
            if (introTimer < 4000) {
                introTimer += dt;
                if (training || survival || (Rocky.g_pr_stage == 13)) {
                    introTimer += dt;
                }
                if (introTimer >= 1000) {
                    showMessage = true;
                    introPlaying = true;
                    holding = false;
                    opponentHolding = false;
                    if (slideX < 0) {
                        slideX += 2;
                    } else if (slideX > 0) {
                        slideX -= 2;
                    }
                    if (slideX == -1 || slideX == 1) {
                        slideX = 0;
                    }
                }

                if (introTimer >= 4000) {
                    timerStopped = false;
                    introTimer = 4000;
                    showMessage = false;
                    if (Rocky.g_profileLoaded)
                        Rocky.playSound(1, false);
                    comboRow = 1;
                    introPlaying = false;
                    if (!survival && !training && roundIndex == 0) {
                        showMessage(590 + Rocky.g_pr_stage / 2);
                    }
                }
            }

            if (knockedBack) {
                mashCount = 0;
                showMessage(-1);
                if (slideX > 30) {
                    slideX -= 2;
                } else if (slideX < -30) {
                    slideX += 2;
                } else {
                    knockedBack = false;
                }
            }
            if (!timerStopped && !training && !survival && !(Rocky.g_pr_stage == 13)) {
                roundTimer -= dt * 3;
            }
            if (pendingKey != 0) {
                handleKey(515, pendingKey, 0);
            }

            if ((playerMove == 35) || (opponentMove == 35))
                finishTimer += dt;
            if ((playerMove == 35) && (finishTimer >= 10000)
                    && !finishReady) {
                endFight(true);
                setMove(33, false);
                endTimer = 0;
                roundOver = true;
                playerMoveTimer = 10000;
                return;
            }
            if (survival && (opponentKnockdowns == 1)) {
                if ((finishTimer > 750) && (opponentMove == 35)) {
                    Rocky.g_fightOutcome = 0;
                    Rocky.g_survivalWins++;
                    endRound(true);
                    return;
                }
            } else if ((training || ((Rocky.g_pr_stage == 13) && !survival))
                    && ((playerKnockdowns == 3) || (opponentKnockdowns == 3))
                    && (finishTimer > 750)
                    && ((playerMove == 35) || (opponentMove == 35))) {
                Rocky.g_fightOutcome = (training
                        || (playerMove != 35) ? 2 : 3);
                endRound(true);
                return;
            }
            if (sweatActive) {
                for (int i = 0; i < sweatCount; i++) {
                    sweatX[i]++;
                    if ((sweatX[i] >= 0) && (sweatFrames[0][sweatX[i]] == -1)) {
                        randomizeSweat(i);
                    }
                }
            }
            if (effectId != -1) {
                effectFrame++;
                if (hitEffectFrames[effectId][effectFrame] == -1) {
                    effectFrame = 0;
                    effectId = -1;
                }
            }
            try {
                updateAnim(dt);
            } catch (java.lang.Exception e) {
            }
            try {
                updateFacing(dt);
            } catch (java.lang.Exception e) {
            }
            updateState(dt);
            updateOpponent(dt);
            updateAI();
            tryPlayerHit();
            tryOpponentHit();

            drawn = true;
            ((Canvas) Rocky.g_canvas).repaint();
        } catch (java.lang.Exception e) {
        }
    }

    private void updateAnim(int dt) {
        if ((playerMove > 9) && (playerAnimIndex != nextMoveTable[playerMove])
                || (playerMove < 9)
                && (playerAnimIndex != nextMoveTable[playerMove])
                && (playerAnimIndex != nextMoveTable[playerMove + 9])) {
            setOpponentTurn(playerMove, -1);
            playerFrame = 0;
            playerFrameTicks = 0;
        }

        int group = playerMove / 3;
        int step = playerMove % 3;
        int frameTime;
        if (group < 8) {
            frameTime = moveTimings[group][step] * 125 / playerAnim[playerAnimIndex][0];
        } else if (playerMove >= 35) {
            frameTime = 500;
        } else {
            frameTime = hitTimings[playerMove - 24] * 125 / playerAnim[playerAnimIndex][0];
        }
        int elapsed = dt + playerFrameTicks;
        int steps = elapsed / frameTime;
        playerFrameTicks = elapsed % frameTime;
        for (int i = 0; i < steps; i++) {
            int next = playerFrame + 1;
            if (next >= playerAnim[playerAnimIndex][0]) {
                next = playerFrame;
                steps = 0;
                playerFrameTicks = 0;
            }
            playerFrame = next;
        }

        /* idle: gentle bobbing */
        if (playerAnimIndex == 0) {
            playerSubTimer += elapsed;
            if (playerSubTimer >= 1000) {
                playerSubTimer = 0;
                playerOffsetX = 1;
                playerOffsetY = 0;
            }
            if (playerSubTimer >= 750) {
                playerSubTimer = 0;
                playerOffsetX = -1;
                playerOffsetY = -1;
                return;
            }
            if (playerSubTimer >= 500) {
                playerOffsetX = 0;
                playerOffsetY = -2;
                return;
            }
            if (playerSubTimer >= 250) {
                playerOffsetX = 0;
                playerOffsetY = -1;
                return;
            }
            playerOffsetX = 1;
            playerOffsetY = 0;
            return;
        }
        try {
            playerSubTimer += elapsed;
            byte[] timings;
            int timingIndex;
            if (group < 8) {
                timings = moveTimings[group];
                timingIndex = step;
            } else {
                timings = hitTimings;
                timingIndex = playerMove - 24;
            }
            if (elapsed * 100 / (timings[timingIndex] * 125) >= 100) {
                playerSubTimer = 0;
            }
            if ((playerMove != 19) && (playerMove != 18) && (playerMove != 20)) {
                playerOffsetX = -moveDeltas[playerMove][0][playerFrame];
            } else if (playerMove == 19) {
                if (tauntCount == 0) {
                    slideX += 2;
                }
                if (opponentMove >= 36) {
                    setMove(24, false);
                }
                tauntCount++;
            }
            if ((opponentMove >= 36) && (playerMove == 4)) {
                playerOffsetX -= 12;
            }
            playerOffsetY = moveDeltas[playerMove][1][playerFrame];
        } catch (java.lang.Exception e) {
        }
    }

    private void updateFacing(int dt) {
        if (opponentAnimIndex != nextMoveTable[opponentMove]) {
            opponentAnimIndex = nextMoveTable[opponentMove];
            opponentFrame = 0;
        }

        int group = opponentMove / 3;
        int step = opponentMove % 3;
        int frameTime;
        if (group < 8) {
            frameTime = frameTimings[opponentIndex][group][step] * 125 / opponentAnim[opponentAnimIndex][0];
        } else if (opponentMove >= 35) {
            frameTime = 500;
        } else {
            frameTime = attackTimings[opponentIndex][opponentMove - 24] * 125 / opponentAnim[opponentAnimIndex][0];
        }
        int elapsed = dt + opponentFrameTicks;
        int steps = elapsed / frameTime;
        opponentFrameTicks = elapsed % frameTime;
        for (int i = 0; i < steps; i++) {
            int next = opponentFrame + 1;
            if (next >= opponentAnim[opponentAnimIndex][0]) {
                /* the held animation loops */
                next = opponentHolding && opponentMove == 29 ? 0 : opponentFrame;
                steps = 0;
                opponentFrameTicks = 0;
            }
            opponentFrame = next;
        }

        if (opponentAnimIndex == 0) {
            if (playerSubTimer >= 750) {
                playerSubTimer = 0;
                opponentOffsetX = 1;
                opponentOffsetY = -1;
            } else if (playerSubTimer >= 500) {
                opponentOffsetX = 0;
                opponentOffsetY = -2;
            } else if (playerSubTimer >= 250) {
                opponentOffsetX = 0;
                opponentOffsetY = -1;
            } else {
                opponentOffsetX = -1;
                opponentOffsetY = 0;
            }
        } else {
            if (opponentMove == 19) {
                if (opponentTauntCount == 0) {
                    slideX -= 2;
                }
                if (playerMove >= 36) {
                    setMove(24, true);
                }
                opponentTauntCount++;
            }
            opponentOffsetX = moveDeltas[opponentMove][0][opponentFrame];
            opponentOffsetY = moveDeltas[opponentMove][1][opponentFrame];
        }
        if ((playerMove == 19)
                || (playerMove == 18) || (playerMove == 20)) {
            opponentOffsetX += moveDeltas[playerMove][0][playerFrame];
        }
        if ((playerMove >= 36)
                && (opponentMove == 4)) {
            opponentOffsetX += 12;
        }
    }

    public final int handleKey(final int type, final int keycode, final int act) {
        if (keycode == 21 && type == 513) {
            return 1;
        }
        switch (type) {
            case 263:
                return 1;
            case 273:
            case 517: {
                paused = true;
                pendingKey = 0;
                if (playerMove == 21) {
                    setMove(24, true);
                }
                if (Rocky.g_loadingStage != -1 && (!survival || Rocky.g_survivalWins == 0)) {
                    boolean toMenu = !survival;
                    Rocky.g_loadingStage = -1;
                    Rocky.g_canvas.lockCanvas();
                    releaseAll();
                    close();
                    Rocky.g_fightScreen = null;
                    Rocky.g_frontEnd = toMenu ? new FrontEndScreen(6) : new FrontEndScreen(10);
                } else {
                    FrontEndScreen next;
                    if (Rocky.g_loadingStage != -1) {
                        Rocky.g_canvas.suspendCanvas();
                        next = new FrontEndScreen(25);
                    } else {
                        next = new FrontEndScreen(19);
                    }
                    Rocky.g_frontEnd = next;
                }
                return 1;
            }
            case 274:
                paused = true;
                pendingKey = 0;
                if (playerMove == 21) {
                    setMove(24, true);
                }
                if (Rocky.g_loadingStage != -1) {
                    Rocky.g_canvas.suspendCanvas();
                    Rocky.g_frontEnd = new FrontEndScreen(25);
                    break;
                }
                Rocky.g_frontEnd = new FrontEndScreen(19);
                break;
            case 513:
                pendingKey = keycode;
                // falls through to the held-key handling
            case 515:
                switch (keycode) {
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        if ((Rocky.g_pr_stage == 5 && roundIndex == 2
                                || Rocky.g_pr_stage == 9 && roundIndex == 0)
                                && !training && !survival && queueIndex > 0) {
                            return 1;
                        }
                        if (playerMove >= 36) {
                            if (type == 513) {
                                mashCount++;
                            }
                            return 1;
                        }
                        if (playerMove == 35 && !finishReady && (pendingKey != keycode || type != 515)) {
                            playerMoveTimer -= 100;
                            return 1;
                        }
                        if (recoveryTimer > 0) {
                            return 1;
                        }
                        if (comboCount >= 3) {
                            handleHit(9, true);
                            break;
                        }
                        handleHit(0, true);
                        break;
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4:
                        if ((Rocky.g_pr_stage == 5 && roundIndex == 2
                                || Rocky.g_pr_stage == 9 && roundIndex == 0)
                                && !training && !survival) {
                            return 1;
                        }
                        if (playerMove >= 36) {
                            if (type == 513) {
                                mashCount++;
                            }
                            return 1;
                        }
                        if (playerMove == 35 && !finishReady && (pendingKey != keycode || type != 515)) {
                            playerMoveTimer -= 100;
                            return 1;
                        }
                        handleHit(21, true);
                        break;
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6:
                        if ((Rocky.g_pr_stage == 5 && roundIndex == 2
                                || Rocky.g_pr_stage == 9 && roundIndex == 0)
                                && !training && !survival) {
                            return 1;
                        }
                        if (playerMove >= 36) {
                            if (type == 513) {
                                mashCount++;
                            }
                            return 1;
                        }
                        if (playerMove == 35 && !finishReady && (pendingKey != keycode || type != 515)) {
                            playerMoveTimer -= 100;
                            return 1;
                        }
                        handleHit(18, true);
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        if ((Rocky.g_pr_stage == 5 && roundIndex == 2
                                || Rocky.g_pr_stage == 9 && roundIndex == 0)
                                && !training && !survival && queueIndex > 0) {
                            return 1;
                        }
                        if (playerMove >= 36) {
                            if (type == 513) {
                                mashCount++;
                            }
                            return 1;
                        }
                        if (playerMove == 35 && !finishReady && (pendingKey != keycode || type != 515)) {
                            playerMoveTimer -= 100;
                            return 1;
                        }
                        if (recoveryTimer > 0) {
                            return 1;
                        }
                        handleHit(3, true);
                        break;
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                        if (playerMove >= 36) {
                            if (type == 513) {
                                mashCount++;
                            }
                            return 1;
                        }
                        if (playerMove == 35 && !finishReady && (pendingKey != keycode || type != 515)) {
                            playerMoveTimer -= 100;
                            return 1;
                        }
                        if (recoveryTimer > 0) {
                            return 1;
                        }
                        if (playerGuard >= 100) {
                            handleHit(6, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 514:
                pendingKey = 0;
                if (((keycode == Canvas.LEFT) || (keycode == Canvas.KEY_NUM4)) && (playerMove == 21)) {
                    setMove(24, true);
                }
                return 1;
            default:
                break;
        }

        return super.handleKey(type, keycode, act);
    }
}
