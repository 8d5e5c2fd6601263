/**
 * Game logic for scene events, texts and item interactions.
 * <p>
 * All text strings are referenced by index into the engine's text table.
 */
public final class QuestLogic {
    // Each handler only runs while its guard matches the entry in GateTable.values
    public static int guard8 = 20981;
    /**
     * guard9 gates handleUse and handleLook. Both return before any text or state change when it
     * differs from GateTable.values[9].
     */
    public static int guard9 = 24923;
    /**
     * guard10 gates enterScene and playSceneMusic. A mismatch in playSceneMusic alone would leave
     * scene entry working but without its music choice.
     */
    public static int guard10 = 20981;
    /**
     * guard11 gates handleGo, handleTake, handleTalk, handleUseWith, handleGive, handleSay and
     * setSceneLight. enterScene calls setSceneLight, so a mismatch here drops the tint even when
     * enterScene itself runs.
     */
    public static int guard11 = 15965;
    /**
     * guard12 gates both initDefaults and handlePress, so a mismatch skips the save-data
     * allocation as well as every press action.
     */
    public static int guard12 = 59923;
    /**
     * guard13 gates drawScene only, so a mismatch skips the base image, every overlay, the tick
     * counter and the snow together.
     */
    public static int guard13 = 35705;

    // Wraps at 200 on every scene redraw
    private static int tickCounter = 0;
    // Rotates through the fallback texts
    private static int cycleIndex = 0;

    /**
     * Sets up a new game: sizes the slot and save arrays, seeds three save bytes and marks the
     * starting items. The highest save index read or written in this class is 0x27 (39), so 40
     * entries cover indices 0 through 39. Any index above 39 added elsewhere in this class needs a
     * larger size here.
     */
    public static final void initDefaults() {
        if (guard12 != GateTable.values[12]) return;
        // Slot arrays and save data are both allocated with 40 entries, before any setSaveByte or
        // addMarkedItem call below writes into them.
        AdventureCanvas.allocateSlotArrays(40);
        AdventureCanvas.allocateSaveData(40);

        // Save byte 4 starts at 1. Handlers raise it to 2 (items 7 and 8 combined), 3 (go 0x403),
        // 4 (entering scene 9), 5 (0x1D on 0x1303) and 6 (look 0xF00). Many exits are blocked
        // while it is still 1.
        AdventureCanvas.setSaveByte(0x04, 1);
        // Byte 0xE starts at 0. setSceneLight's outdoor branch has no case for 0 and its indoor
        // branch needs 2 or more, so at 0 no tint call is made unless byte 0xD is 1 or 2.
        AdventureCanvas.setSaveByte(0x0E, 0);
        // Byte 0x15 starts at 3, so drawScene scene 0x1C first draws image 4 + 3 = 7. Press 0x1C04
        // cycles the byte through 0..5, so that image index stays within 4..9.
        AdventureCanvas.setSaveByte(0x15, 3);

        // These marks are read by hasMarkedItem, and handlers later remove or re-add them. For
        // example, 0x703 starts marked, so scene 7 hides its image 1. enterScene scene 5 removes
        // the mark, and enterScene scene 9 adds it back.
        AdventureCanvas.addMarkedItem(0x103);
        AdventureCanvas.addMarkedItem(0x104);
        AdventureCanvas.addMarkedItem(0x203);
        AdventureCanvas.addMarkedItem(0x402);
        AdventureCanvas.addMarkedItem(0x605);
        AdventureCanvas.addMarkedItem(0x606);
        AdventureCanvas.addMarkedItem(0x1B02);
        AdventureCanvas.addMarkedItem(0x703);
        AdventureCanvas.addMarkedItem(0x704);
        // 0x1307 starts marked, so using or taking 0x1306 answers with text 4. Only the useWith
        // combination of 0x18 on 0x1302 in scene 0x13 removes this mark and unlocks the other
        // branch.
        AdventureCanvas.addMarkedItem(0x1307);
        AdventureCanvas.addMarkedItem(0x1603);
        AdventureCanvas.addMarkedItem(0x804);
        // 0x1808 stays marked until 0x1D is combined with 0x1303 in scene 0x18, which also moves
        // byte 4 to 5.
        AdventureCanvas.addMarkedItem(0x1808);
    }

    // ---------------------------------------------------------------
    //  Scene drawing
    // ---------------------------------------------------------------
    public static final void drawScene(int scene, int entry) {
        // Redraws a scene: the full image 0 first, then numbered overlays chosen from scene, entry
        // and save bytes, and finally snow. The order of the drawScaledImage calls sets the
        // stacking order, since each later call is drawn over the earlier ones. Scenes without a
        // case show only the base image and possibly snow.
        if (guard13 != GateTable.values[13]) return;
        AdventureCanvas.drawFullImage(0);
        // tickCounter counts redraws and is reset once it reaches 200, so its value always stays
        // between 0 and 199.
        tickCounter++;
        if (tickCounter >= 200) tickCounter = 0;
        switch (scene) {
            case 1:
                // && binds tighter than ||, so the test reads (entry 2..4) or 11 or 12. For entry
                // 11 or 12 both image 1 and image 2 are drawn; for entry 3 only image 1.
                if (entry >= 2 && entry <= 4 || entry == 11 || entry == 12) {
                    AdventureCanvas.drawScaledImage(1, 25, 22);
                }
                if (entry == 11 || entry == 12) {
                    AdventureCanvas.drawScaledImage(2, 81, 36);
                }
                break;
            case 2:
                // Byte 2 becomes 1 when looking at 0x202 and 2 after item 0 is used on 0x203.
                // Image 1 therefore shows only in that middle state, unless entry 4 forces it.
                if (AdventureCanvas.getSaveByte(2) == 1 || entry == 4) {
                    AdventureCanvas.drawScaledImage(1, 34, 30);
                }
                if (entry == 4) {
                    AdventureCanvas.drawScaledImage(2, 50, 83);
                }
                break;
            case 4:
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.drawScaledImage(1, 53, 41);
                }
                break;
            case 5:
                // Byte 9 is set to 1 by looking at 0x505 while byte 8 is 2. The exits 0x500, 0x501
                // and 0x700 clear it again, which hides this overlay.
                if (entry == 5 || AdventureCanvas.getSaveByte(9) == 1) {
                    AdventureCanvas.drawScaledImage(1, 41, 48);
                }
                if (entry == 13) {
                    AdventureCanvas.drawScaledImage(2, 78, 45);
                }
                break;
            // Scenes 0x1E to 0x23 share scene 6's overlays, so those scenes show the same
            // background state. Only image 4 is limited to scene 6 itself.
            case 6:
            case 0x1E:
            case 0x1F:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
                // Byte 3 goes from 0 to 1 (first go 0x400), to 2 (go 0x1E05) and to 3 (item 4 on
                // 0x506). At 1 both images 1 and 3 show; at 2 only image 3, plus image 2 if byte 4
                // is 1; at 3 neither image shows.
                if (AdventureCanvas.getSaveByte(3) < 2) {
                    AdventureCanvas.drawScaledImage(1, 61, 47);
                }
                if (AdventureCanvas.getSaveByte(3) < 3) {
                    AdventureCanvas.drawScaledImage(3, 65, 60);
                }
                if (AdventureCanvas.getSaveByte(3) > 1 && AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.drawScaledImage(2, 155, 42);
                }
                // Byte 8 is 1 after item 4 is used in scene 5, 2 after scene 6 is next entered,
                // later 4, and 0 after items 7 and 8 are combined. Image 5 shows only for 1 and 2.
                if (AdventureCanvas.getSaveByte(8) == 1 || AdventureCanvas.getSaveByte(8) == 2) {
                    AdventureCanvas.drawScaledImage(5, 163, 55);
                }
                if (scene == 6 && (entry == 4 || entry == 5)) {
                    AdventureCanvas.drawScaledImage(4, 145, 31);
                }
                break;
            case 7:
                // Drawn while 0x703 is unmarked. Because initDefaults marks it, the image first
                // appears after enterScene scene 5 removes the mark.
                if (!AdventureCanvas.hasMarkedItem(0x703)) {
                    AdventureCanvas.drawScaledImage(1, 45, 35);
                }
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.drawScaledImage(2, 129, 38);
                }
                break;
            case 8:
                if (entry == 7 || entry == 8) {
                    AdventureCanvas.drawScaledImage(1, 35, 39);
                }
                break;
            case 9:
                // Save byte 12 (0xC) goes 0 to 1 on entering scene 9, to 2 after 0xA is used on
                // 0xB02, and to 3 on entering scene 12. Scene 9 image 1 shows below 3, and scene
                // 0xB image 1 shows from 2 on.
                if (AdventureCanvas.getSaveByte(12) < 3) {
                    AdventureCanvas.drawScaledImage(1, 57, 37);
                }
                if (entry == 7) {
                    AdventureCanvas.drawScaledImage(2, 37, 62);
                }
                break;
            case 0xB:
                if (AdventureCanvas.getSaveByte(12) >= 2) {
                    AdventureCanvas.drawScaledImage(1, 54, 34);
                }
                break;
            case 0xC:
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.drawScaledImage(1, 128, 55);
                }
                break;
            case 0x10:
                // Byte 0xB is set to 1 by the first go on 0x1001, which also grants item 0xA. From
                // then on image 1 here is no longer drawn.
                if (AdventureCanvas.getSaveByte(0xB) != 1) {
                    AdventureCanvas.drawScaledImage(1, 109, 0);
                }
                break;
            case 0x11:
                // Scene 0x11 also selects sound 3 on every redraw, besides the choice made when
                // the scene is entered.
                AdventureCanvas.setActiveSound(3);
                if (AdventureCanvas.getSaveByte(0xD) == 3) {
                    AdventureCanvas.drawScaledImage(1, 20, 30);
                }
                break;
            // At most one of the two overlays is drawn. Byte 4 of at least 2 takes priority over
            // byte 7 being 1, and the inner breaks only leave the switch early.
            case 0x12:
                if (AdventureCanvas.getSaveByte(4) >= 2) {
                    AdventureCanvas.drawScaledImage(2, 0, 53);
                    break;
                } else if (AdventureCanvas.getSaveByte(7) == 1) {
                    AdventureCanvas.drawScaledImage(1, 0, 53);
                    break;
                }
                break;
            case 0x13:
                // 0x1302 is marked by using 0x18 on it in scene 0x13, which hides image 1.
                if (!AdventureCanvas.hasMarkedItem(0x1302)) {
                    AdventureCanvas.drawScaledImage(1, 48, 71);
                }
                // Save byte 28 (0x1C) is 1 after using or taking 0x1306, and 2 after 0x1A is used
                // on 0x1403. Scene 0x14's entry-5 redraw then raises it to 3.
                if (AdventureCanvas.getSaveByte(28) >= 1) {
                    AdventureCanvas.drawScaledImage(2, 69, 68);
                }
                if (!AdventureCanvas.hasMarkedItem(0x1305)) {
                    AdventureCanvas.drawScaledImage(3, 153, 57);
                }
                break;
            case 0x14:
                if (AdventureCanvas.getSaveByte(28) >= 2) {
                    AdventureCanvas.drawScaledImage(1, 137, 63);
                }
                if (entry == 5) {
                    // Drawing here changes save state. The vibration runs once, when byte 28 is
                    // still 2, and the byte is then set to 3 so later redraws of entry 5 skip it.
                    // Image 2 is drawn for entry 5 in every case.
                    if (AdventureCanvas.getSaveByte(28) == 2) {
                        ResourceLoader.soundManager.vibrate(3000);
                        AdventureCanvas.setSaveByte(28, 3);
                    }
                    AdventureCanvas.drawScaledImage(2, 0, 0);
                }
                break;
            case 0x15:
                if (!AdventureCanvas.hasMarkedItem(0x1502)) {
                    AdventureCanvas.drawScaledImage(1, 24, 58);
                }
                if (!AdventureCanvas.hasMarkedItem(0x1503)) {
                    AdventureCanvas.drawScaledImage(2, 126, 57);
                }
                break;
            case 0x16:
                // Byte 0x1D is 1 or 2 after a 0x1502/0x1503 combination in scene 0x16, 3 after
                // 0x1B is used on the matching target, 4 after using 0x1601, and 5 after go
                // 0x1603. Image 1 needs 3 or more, image 2 needs 4 or more.
                if (AdventureCanvas.getSaveByte(0x1D) >= 3) {
                    AdventureCanvas.drawScaledImage(1, 72, 48);
                }
                if (AdventureCanvas.getSaveByte(0x1D) >= 4) {
                    AdventureCanvas.drawScaledImage(2, 99, 27);
                }
                break;
            case 0x17:
                // Exactly one overlay is drawn: image 2 when byte 4 is 5, otherwise image 1.
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.drawScaledImage(2, 68, 33);
                    break;
                }
                AdventureCanvas.drawScaledImage(1, 61, 32);
                break;
            case 0x18:
                // 0x1802 becomes marked when 0x1C is used on 0x1803. Byte 0x20 becomes 1 when
                // 0x1807 is used.
                if (!AdventureCanvas.hasMarkedItem(0x1802)) {
                    AdventureCanvas.drawScaledImage(1, 54, 68);
                }
                if (AdventureCanvas.getSaveByte(0x20) == 1) {
                    AdventureCanvas.drawScaledImage(2, 77, 66);
                }
                // Image 3 needs byte 4 at 5 and is still skipped for entry 0x10.
                if (AdventureCanvas.getSaveByte(4) == 5 && entry != 0x10) {
                    AdventureCanvas.drawScaledImage(3, 27, 94);
                }
                break;
            case 0x1B:
                // Byte 0x19 reaches 2 only when 0x15 is given to 0x1B04. 0x1B03 gets marked by go
                // 0x1B00 after talking to 0x1B01.
                if (AdventureCanvas.getSaveByte(0x19) == 2) {
                    AdventureCanvas.drawScaledImage(1, 41, 48);
                }
                if (!AdventureCanvas.hasMarkedItem(0x1B03)) {
                    AdventureCanvas.drawScaledImage(2, 147, 52);
                }
                break;
            case 0x1C:
                AdventureCanvas.setActiveSound(3);
                // Byte 0x12 records the item loaded in scene 0x1C (1 for 0xD, 2 for 0x10, 3 for
                // 9), and byte 0x13 is set to 1 by press 0x1C02. The loaded-state image is 2 for
                // item 0xD and 3 otherwise.
                if (AdventureCanvas.getSaveByte(0x12) != 0) {
                    AdventureCanvas.drawScaledImage(1, 53, 68);
                }
                if (AdventureCanvas.getSaveByte(0x13) == 1) {
                    AdventureCanvas.drawScaledImage(AdventureCanvas.getSaveByte(0x12) == 1 ? 2 : 3, 53, 47);
                }
                // Image index 4 plus byte 0x15. With 0x15 cycling 0..5 this gives images 4..9; the
                // starting value 3 gives image 7.
                AdventureCanvas.drawScaledImage(4 + AdventureCanvas.getSaveByte(0x15), 54, 88);
                break;
            case 0x26:
                // The three dial rows sit at y 30, 44 and 58, with x = 35 + 22 × dial value. Dials
                // are clamped to −2..2, so x runs from −9 to 79; a value of 1 gives x 57. The
                // middle row appears only once byte 0x21 is at least 1.
                AdventureCanvas.drawScaledImage(1, 35 + AdventureCanvas.getSaveByte(0x22) * 22, 30);
                if (AdventureCanvas.getSaveByte(0x21) >= 1) {
                    AdventureCanvas.drawScaledImage(2, 35 + AdventureCanvas.getSaveByte(0x23) * 22, 44);
                }
                AdventureCanvas.drawScaledImage(3, 35 + AdventureCanvas.getSaveByte(0x24) * 22, 58);
                break;
        }

        // Snow is drawn after the switch so it covers the overlays. It appears only in scenes 4,
        // 0x12 and 0xB, once byte 0xE is at least 3; entering scene 9 sets it to 3 and entering
        // scene 6 can set it to 4.
        if (AdventureCanvas.getSaveByte(0xE) >= 3 && (scene == 4 || scene == 0x12 || scene == 0xB)) {
            AdventureCanvas.drawSnow();
        }
    }

    /**
     * Adjusts the sound when a text entry is shown. Listed entries start sound 5. In scenes 5 and
     * 6 any other entry stops sound, but only while byte 4 has one particular value. Scenes 0x14
     * and 0x16 never stop sound here.
     */
    public static final void handleTextShown(int scene, int entry) {
        if (guard8 != GateTable.values[8]) return;
        switch (scene) {
            case 5:
                // In scene 5 only entries 0xB and 0xC start sound 5. Other entries stop sound only
                // while byte 4 is 2; in scene 6 the stop needs byte 4 to be 1.
                if (entry == 0xB || entry == 0xC) {
                    AdventureCanvas.setActiveSound(5);
                } else if (AdventureCanvas.getSaveByte(4) == 2) {
                    AdventureCanvas.stopSound();
                }
                break;
            case 6:
                if (entry == 4 || entry == 5 || entry == 10 || entry == 0xB) {
                    AdventureCanvas.setActiveSound(5);
                } else if (AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.stopSound();
                }
                break;
            case 0x14:
                if (entry == 5) {
                    AdventureCanvas.setActiveSound(5);
                }
                break;
            case 0x16:
                if (entry == 7) {
                    AdventureCanvas.setActiveSound(5);
                }
                break;
        }
    }

    /**
     * Runs on arrival in a scene. It picks music or sound, sets the tint through setSceneLight,
     * and schedules one-time texts. Each such text is guarded by a save byte that is raised in the
     * same step, so re-entering does not repeat it. Scene numbers without a case do nothing.
     */
    public static final void enterScene(int scene) {
        if (guard10 != GateTable.values[10]) return;
        switch (scene) {
            case 1:
                // The tint is applied before the byte 0 check, so scene 1 is lit even when its
                // arrival text was already shown.
                setSceneLight(true);
                // Byte 0 is a one-time flag shared by scenes 1, 6 and 24. Every step that raises
                // byte 4 clears it to 0, and whichever of these scenes consumes it first decides
                // which arrival text plays.
                if (AdventureCanvas.getSaveByte(0) != 0) return;
                // Byte 4 values with no case (4 and 5) schedule nothing, yet byte 0 is still set
                // to 1 below.
                switch (AdventureCanvas.getSaveByte(4)) {
                    case 1:
                        AdventureCanvas.scheduleLocalText(2);
                        break;
                    case 2:
                        AdventureCanvas.scheduleLocalText(8);
                        break;
                    case 3:
                        AdventureCanvas.scheduleLocalText(10);
                        break;
                    case 6:
                        // Stage 6 (reached through look 0xF00) starts sound 0 before the text is
                        // scheduled.
                        AdventureCanvas.setActiveSound(0);
                        AdventureCanvas.scheduleLocalText(0xB);
                        break;
                }
                AdventureCanvas.setSaveByte(0, 1);
                break;
            case 2:
                setSceneLight(false);
                break;
            case 3:
                setSceneLight(false);
                break;
            case 4:
                AdventureCanvas.setActiveSound(1);
                setSceneLight(false);
                // Byte 0x26 is only a shown-once flag for scene 4's text 8.
                if (AdventureCanvas.getSaveByte(0x26) == 0) {
                    AdventureCanvas.scheduleLocalText(8);
                    AdventureCanvas.setSaveByte(0x26, 1);
                }
                break;
            case 5:
                // Passing −1 keeps the current sound unless playSceneMusic's byte 4 = 5 override
                // applies.
                playSceneMusic(-1);
                setSceneLight(true);
                // Both checks can fire in one call. With bytes 0xD = 3, 0x11 = 0 and 4 = 3, the
                // first sets 0x11 to 1 and the second then matches, scheduling texts 0xB and 0xD
                // and leaving 0x11 at 2.
                if (AdventureCanvas.getSaveByte(0xD) == 3 && AdventureCanvas.getSaveByte(0x11) == 0) {
                    AdventureCanvas.scheduleLocalText(0xB);
                    AdventureCanvas.setSaveByte(0x11, 1);
                }
                if (AdventureCanvas.getSaveByte(4) == 3 && AdventureCanvas.getSaveByte(0x11) == 1) {
                    AdventureCanvas.scheduleLocalText(0xD);
                    AdventureCanvas.setSaveByte(0x11, 2);
                    // Clearing these three marks is what lets scene 7 show its image and text
                    // again, until scene 9 re-marks 0x703.
                    AdventureCanvas.removeMarkedItem(0x402);
                    AdventureCanvas.removeMarkedItem(0x703);
                    AdventureCanvas.removeMarkedItem(0x704);
                }
                break;
            case 6:
                playSceneMusic(-1);
                setSceneLight(true);
                // An else-if chain, so at most one event fires per entry, in this priority order.
                // Byte 8 moving from 1 to 2 here is what scene 6's image 5 and look 0x505 depend
                // on.
                if (AdventureCanvas.getSaveByte(8) == 1) {
                    AdventureCanvas.setSaveByte(8, 2);
                    AdventureCanvas.scheduleLocalText(4);
                } else if (AdventureCanvas.getSaveByte(0xD) == 1 && AdventureCanvas.getSaveByte(8) < 4) {
                    AdventureCanvas.scheduleLocalText(9);
                    AdventureCanvas.setSaveByte(8, 4);
                } else if (AdventureCanvas.getSaveByte(0x1B) == 2) {
                    AdventureCanvas.setSaveByte(0xE, 4);
                    AdventureCanvas.scheduleLocalTextThenScene(10, 9);
                    AdventureCanvas.setSaveByte(0x1B, 3);
                } else if (AdventureCanvas.getSaveByte(4) == 4 && AdventureCanvas.getSaveByte(0) == 0) {
                    AdventureCanvas.setSaveByte(0, 1);
                    AdventureCanvas.scheduleLocalText(0xC);
                    AdventureCanvas.removeMarkedItem(0x606);
                } else if (AdventureCanvas.getSaveByte(4) == 5 && AdventureCanvas.getSaveByte(0) == 1) {
                    AdventureCanvas.scheduleLocalText(0xE);
                    AdventureCanvas.setSaveByte(0, 2);
                }
                break;
            case 7:
                playSceneMusic(-1);
                setSceneLight(true);
                // The two checks are independent, so texts 6 and 7 can both be queued on one
                // entry.
                if (!AdventureCanvas.hasMarkedItem(0x703)) {
                    AdventureCanvas.scheduleLocalText(6);
                }
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.scheduleLocalText(7);
                }
                break;
            case 8:
                playSceneMusic(-1);
                setSceneLight(true);
                // playSceneMusic runs first and still sees byte 0x25 as 0, so it forces sound 5 on
                // this entry. Setting 0x25 to 1 afterwards ends that override and makes talking to
                // 0xC02 give item 0x1E.
                if (AdventureCanvas.getSaveByte(4) == 5 && AdventureCanvas.getSaveByte(0x25) == 0) {
                    AdventureCanvas.scheduleLocalText(7);
                    AdventureCanvas.setSaveByte(0x25, 1);
                }
                break;
            case 9:
                playSceneMusic(4);
                setSceneLight(true);
                // Save byte 12 is the same slot as 0xC. The first visit moves it from 0 to 1.
                if (AdventureCanvas.getSaveByte(12) == 0) {
                    AdventureCanvas.scheduleLocalText(2);
                    AdventureCanvas.setSaveByte(12, 1);
                }
                // Save byte 27 is slot 0x1B. Here 1 becomes 2, and 3 becomes 4, the latter while
                // also starting stage 4. byte 0xE is set to 3 and 0x703 re-marked, and text 7 then
                // leads to scene 6, where byte 4 = 4 with byte 0 = 0 plays text 0xC.
                if (AdventureCanvas.getSaveByte(27) == 1) {
                    AdventureCanvas.scheduleLocalText(6);
                    AdventureCanvas.setSaveByte(27, 2);
                }
                if (AdventureCanvas.getSaveByte(27) == 3) {
                    AdventureCanvas.scheduleLocalTextThenScene(7, 6);
                    AdventureCanvas.setSaveByte(27, 4);
                    AdventureCanvas.setSaveByte(4, 4);
                    AdventureCanvas.setSaveByte(0, 0);
                    AdventureCanvas.setSaveByte(0xE, 3);
                    AdventureCanvas.addMarkedItem(0x703);
                }
                break;
            case 10:
                playSceneMusic(4);
                setSceneLight(true);
                break;
            case 11:
                playSceneMusic(4);
                setSceneLight(false);
                break;
            case 12:
                playSceneMusic(4);
                setSceneLight(true);
                // Reaching scene 12 with byte 12 at 2 (set by 0xA on 0xB02) raises it to 3 and
                // grants item 0x10. From then on using 0x902 in scene 9 leads here directly.
                if (AdventureCanvas.getSaveByte(12) == 2) {
                    AdventureCanvas.scheduleLocalText(2);
                    AdventureCanvas.setSaveByte(12, 3);
                    AdventureCanvas.addOwnedItem(0x10);
                }
                break;
            case 13:
                playSceneMusic(4);
                setSceneLight(true);
                break;
            case 14:
                playSceneMusic(4);
                setSceneLight(true);
                break;
            case 15:
                // Scene 15 (reached by solving the dials in scene 0x26) sets sound 5 directly,
                // bypassing playSceneMusic's override check.
                AdventureCanvas.setActiveSound(5);
                setSceneLight(true);
                break;
            case 16:
                playSceneMusic(-1);
                setSceneLight(true);
                break;
            // Scenes 17, 20, 21 and 22 choose a sound but make no setSceneLight call.
            case 17:
                AdventureCanvas.setActiveSound(3);
                break;
            case 18:
                AdventureCanvas.setActiveSound(1);
                setSceneLight(false);
                break;
            case 19:
                AdventureCanvas.setActiveSound(1);
                setSceneLight(true);
                if (AdventureCanvas.getSaveByte(0x27) == 0) {
                    AdventureCanvas.scheduleLocalText(7);
                    AdventureCanvas.setSaveByte(0x27, 1);
                }
                break;
            case 20:
                AdventureCanvas.setActiveSound(3);
                break;
            case 21:
                AdventureCanvas.setActiveSound(3);
                break;
            case 22:
                AdventureCanvas.setActiveSound(3);
                break;
            case 23:
                playSceneMusic(3);
                // Entering scene 23 removes the 0x804 mark on every visit.
                AdventureCanvas.removeMarkedItem(0x804);
                break;
            case 24:
                playSceneMusic(4);
                setSceneLight(true);
                // In stage 5 the first arrival (byte 0 still 0) plays text 0x11 and leads to scene
                // 6. Later arrivals only repeat text 0x13.
                if (AdventureCanvas.getSaveByte(4) == 5 && AdventureCanvas.getSaveByte(0) == 0) {
                    AdventureCanvas.scheduleLocalTextThenScene(0x11, 6);
                    AdventureCanvas.setSaveByte(0, 1);
                } else if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.scheduleLocalText(0x13);
                }
                break;
            case 25:
                AdventureCanvas.setActiveSound(2);
                setSceneLight(false);
                break;
            case 26:
                AdventureCanvas.setActiveSound(2);
                setSceneLight(true);
                break;
            case 27:
                AdventureCanvas.setActiveSound(2);
                setSceneLight(true);
                break;
            case 29:
                playSceneMusic(4);
                setSceneLight(true);
                break;
            case 38:
                // Scene 38 (0x26) bounces back to scene 9 with text 2 until byte 0x21 is set by
                // using 0x1E on 0x906. Looking at 0x906 alone opens this scene without setting it.
                AdventureCanvas.setActiveSound(AdventureCanvas.getSaveByte(0x21) == 0 ? 4 : 3);
                setSceneLight(true);
                if (AdventureCanvas.getSaveByte(0x21) == 0) {
                    AdventureCanvas.scheduleLocalTextThenScene(2, 9);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the use verb on one object id. Many ids lead to another scene, and some are blocked
     * by a text until a save byte reaches a value. Picked-up objects keep their own id in the
     * inventory (take 0x1303 adds 0x1303). Unknown ids get a rotating global refusal.
     */
    public static final void handleUse(int itemId) {
        if (guard9 != GateTable.values[9]) return;
        switch (itemId) {
            // Checks run in order: byte 0x10 = 0 gives text 10 (0x10 is set by using 0xB on
            // 0x504). byte 0xD of at least 2 opens scene 17. Holding 0x1303 shows global text 20;
            // otherwise text 9.
            case 0x504:
                if (AdventureCanvas.getSaveByte(0x10) == 0) {
                    AdventureCanvas.scheduleLocalText(10);
                } else if (AdventureCanvas.getSaveByte(0xD) >= 2) {
                    AdventureCanvas.showScene(17);
                } else if (AdventureCanvas.hasOwnedItem(0x1303)) {
                    AdventureCanvas.scheduleGlobalText(20);
                } else {
                    AdventureCanvas.scheduleLocalText(9);
                }
                break;
            case 0x801:
            case 0x802:
                AdventureCanvas.scheduleLocalText(10);
                break;
            case 0x901:
                AdventureCanvas.showScene(10);
                break;
            case 0x902:
                // Save byte 12 reaches 3 on the first arrival in scene 12 through go 0xB01, so
                // this shortcut opens only after that visit.
                if (AdventureCanvas.getSaveByte(12) >= 3) {
                    AdventureCanvas.showScene(12);
                } else {
                    AdventureCanvas.scheduleLocalText(3);
                }
                break;
            case 0x903:
                if (AdventureCanvas.getSaveByte(4) >= 3) {
                    AdventureCanvas.showScene(13);
                } else {
                    AdventureCanvas.scheduleLocalText(3);
                }
                break;
            case 0x904:
                // Byte 0x1A is set to 1 when 0x17 is used on 0x904 in scene 9. That same
                // combination already leads to scene 0xE once.
                if (AdventureCanvas.getSaveByte(0x1A) == 0) {
                    AdventureCanvas.scheduleLocalText(3);
                } else {
                    AdventureCanvas.showScene(0xE);
                }
                break;
            case 0x905:
                AdventureCanvas.showScene(0x1D);
                break;
            // Same logic as taking 0x1306. While 0x1307 stays marked the answer is text 4. Once
            // unmarked, text 6 plays and byte 0x1C moves only from 0 to 1, never lowering a later
            // 2.
            case 0x1306:
                if (AdventureCanvas.hasMarkedItem(0x1307)) {
                    AdventureCanvas.scheduleLocalText(4);
                } else {
                    AdventureCanvas.scheduleLocalText(6);
                    if (AdventureCanvas.getSaveByte(0x1C) == 0) {
                        AdventureCanvas.setSaveByte(0x1C, 1);
                    }
                }
                break;
            case 0x1307:
                // Byte 0x1C of at least 1, set by the 0x1306 branch above, opens scene 0x14.
                if (AdventureCanvas.getSaveByte(0x1C) >= 1) {
                    AdventureCanvas.showScene(0x14);
                } else {
                    AdventureCanvas.scheduleLocalText(5);
                }
                break;
            case 0x1601:
                // Only at byte 0x1D = 3 does this advance to 4 and unmark 0x1603. That shows scene
                // 0x16 image 2 and lets go 0x1603 play its one-time text.
                if (AdventureCanvas.getSaveByte(0x1D) == 3) {
                    AdventureCanvas.scheduleLocalText(7);
                    AdventureCanvas.setSaveByte(0x1D, 4);
                    AdventureCanvas.removeMarkedItem(0x1603);
                } else {
                    AdventureCanvas.scheduleLocalText(8);
                }
                break;
            case 0x1602:
                // Below 4 both text 10 and text 8 are scheduled, in that order; from 4 on only
                // text 8.
                if (AdventureCanvas.getSaveByte(0x1D) < 4) {
                    AdventureCanvas.scheduleLocalText(10);
                }
                AdventureCanvas.scheduleLocalText(8);
                break;
            case 0x1701:
                AdventureCanvas.showScene(8);
                break;
            case 0x1703:
                // In stage 4 items 12 and 0x11 are taken away before text 4 leads to scene 0x18.
                // In other stages the scene opens directly.
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.removeOwnedItem(12);
                    AdventureCanvas.removeOwnedItem(0x11);
                    AdventureCanvas.scheduleLocalTextThenScene(4, 0x18);
                } else {
                    AdventureCanvas.showScene(0x18);
                }
                break;
            case 0x1800:
                // Both 0x1800 and 0x1801 lead to scene 0x17 only in stage 5, with 0x1800 adding
                // text 0x12 first; other stages get global text 0.
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.scheduleLocalTextThenScene(0x12, 0x17);
                } else {
                    AdventureCanvas.scheduleGlobalText(0);
                }
                break;
            case 0x1801:
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.showScene(0x17);
                } else {
                    AdventureCanvas.scheduleGlobalText(0);
                }
                break;
            case 0x1806:
                // Byte 0x20 (set by using 0x1807) selects between texts 0xC and 0xD/0xE. Byte 0x1E
                // = 2 comes from using 0x1C on 0x1803.
                if (AdventureCanvas.getSaveByte(0x20) == 1) {
                    if (AdventureCanvas.getSaveByte(0x1E) == 2) {
                        AdventureCanvas.scheduleLocalText(0xE);
                    } else {
                        AdventureCanvas.scheduleLocalText(0xD);
                    }
                } else {
                    AdventureCanvas.scheduleLocalText(0xC);
                }
                break;
            case 0x1807:
                AdventureCanvas.scheduleLocalText(0xF);
                AdventureCanvas.setSaveByte(0x20, 1);
                break;
            default:
                // cycleIndex is pre-incremented and wraps after 2, so repeated unknown uses show
                // global texts 1, 2, 0, 1 and so on. The counter is shared with handleTake,
                // handleLook and handleUseWith, so their refusals interleave.
                if (++cycleIndex > 2) cycleIndex = 0;
                AdventureCanvas.scheduleGlobalText(cycleIndex);
                break;
        }
    }

    /**
     * Handles the go verb. Most ids open a fixed scene. Some show a blocking text until a save
     * byte allows passage, and a few also advance state or grant items on the first pass.
     */
    public static final void handleGo(int itemId) {
        if (guard11 != GateTable.values[11]) return;
        switch (itemId) {
            case 0x100:
                AdventureCanvas.showScene(2);
                break;
            case 0x101:
                AdventureCanvas.showScene(3);
                break;
            case 0x102:
                // Stage 2 blocks with text 5. Stage 3 opens scene 0x1C. Any other stage shows text
                // 6.
                if (AdventureCanvas.getSaveByte(4) == 2) {
                    AdventureCanvas.scheduleLocalText(5);
                } else if (AdventureCanvas.getSaveByte(4) == 3) {
                    AdventureCanvas.showScene(0x1C);
                } else {
                    AdventureCanvas.scheduleLocalText(6);
                }
                break;
            case 0x200:
                AdventureCanvas.showScene(1);
                break;
            case 0x201:
                // In stage 3 this exit stays closed until byte 0x14 reaches 7, which takes all
                // three scene 0x1C results (bits 1 | 2 | 4). Outside that, byte 2 must be 2, set
                // by using item 0 on 0x203.
                if (AdventureCanvas.getSaveByte(4) == 3 && AdventureCanvas.getSaveByte(0x14) < 7) {
                    AdventureCanvas.scheduleLocalText(7);
                } else if (AdventureCanvas.getSaveByte(2) == 2) {
                    AdventureCanvas.showScene(4);
                } else {
                    AdventureCanvas.scheduleLocalText(2);
                }
                break;
            case 0x300:
                AdventureCanvas.showScene(1);
                break;
            case 0x400:
                // The first pass sets byte 3 to 1 and opens scene 0x1E. Later passes go to scene
                // 5.
                if (AdventureCanvas.getSaveByte(3) == 0) {
                    AdventureCanvas.setSaveByte(3, 1);
                    AdventureCanvas.showScene(0x1E);
                } else {
                    AdventureCanvas.showScene(5);
                }
                break;
            case 0x401:
                AdventureCanvas.showScene(0x12);
                break;
            case 0x402:
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.scheduleLocalText(6);
                } else if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.scheduleLocalText(5);
                } else {
                    AdventureCanvas.showScene(0x19);
                }
                break;
            case 0x403:
                // Holding item 8 blocks, and so does stage 4. Stage 2 with byte 0x11 = 1 moves to
                // stage 3, clears bytes 0 and 0xE, and returns to scene 1, whose stage 3 case then
                // schedules text 10.
                if (AdventureCanvas.hasOwnedItem(8)) {
                    AdventureCanvas.scheduleLocalText(7);
                } else if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.scheduleLocalText(6);
                } else if (AdventureCanvas.getSaveByte(4) == 2 && AdventureCanvas.getSaveByte(0x11) == 1) {
                    AdventureCanvas.setSaveByte(4, 3);
                    AdventureCanvas.setSaveByte(0, 0);
                    AdventureCanvas.setSaveByte(0xE, 0);
                    AdventureCanvas.showScene(1);
                } else {
                    AdventureCanvas.scheduleLocalText(5);
                }
                break;
            case 0x500:
                // Clearing byte 9 on leaving cancels the state set by looking at 0x505, which
                // hides scene 5 image 1 and locks look 0x701's reward again.
                AdventureCanvas.setSaveByte(9, 0);
                AdventureCanvas.showScene(4);
                break;
            case 0x501:
                AdventureCanvas.setSaveByte(9, 0);
                AdventureCanvas.showScene(6);
                break;
            case 0x502:
                // Blocked only when all three hold: byte 8 at least 1, byte 9 at 0 and stage 1.
                if (AdventureCanvas.getSaveByte(8) >= 1 && AdventureCanvas.getSaveByte(9) == 0 && AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.scheduleLocalText(6);
                } else {
                    AdventureCanvas.showScene(7);
                }
                break;
            case 0x503:
                if (AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.scheduleLocalText(2);
                } else {
                    AdventureCanvas.showScene(0x10);
                }
                break;
            case 0x600:
                AdventureCanvas.showScene(5);
                break;
            case 0x601:
                // From stage 5 this way into scene 8 stays closed until byte 0x25 is 1. enterScene
                // scene 8 sets that byte, and use 0x1701 also shows scene 8.
                if (AdventureCanvas.getSaveByte(4) >= 5 && AdventureCanvas.getSaveByte(0x25) < 1) {
                    AdventureCanvas.scheduleLocalText(0xF);
                } else {
                    AdventureCanvas.showScene(8);
                }
                break;
            case 0x602:
                if (AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.scheduleLocalText(2);
                } else {
                    AdventureCanvas.showScene(9);
                }
                break;
            case 0x700:
                AdventureCanvas.setSaveByte(9, 0);
                AdventureCanvas.showScene(5);
                break;
            case 0x800:
                AdventureCanvas.showScene(6);
                break;
            case 0x804:
                AdventureCanvas.showScene(0x17);
                break;
            case 0x900:
                AdventureCanvas.showScene(6);
                break;
            case 0xA00:
                AdventureCanvas.showScene(9);
                break;
            case 0xA01:
                AdventureCanvas.showScene(0xB);
                break;
            case 0xB00:
                AdventureCanvas.showScene(10);
                break;
            case 0xB01:
                // Byte 0xC (save byte 12) must be 2 or more, set when 0xA is used on 0xB02 in
                // scene 0xB.
                if (AdventureCanvas.getSaveByte(0xC) >= 2) {
                    AdventureCanvas.showScene(0xC);
                } else {
                    AdventureCanvas.scheduleLocalText(3);
                }
                break;
            case 0xC00:
            // Both exits share their first-pass event: byte 0xD goes from 0 to 1, item 0xB is
            // granted, and text 4 plays before moving on. Id 0xC00 leads to scene 9, id 0xC01 to
            // scene 0xB.
            case 0xC01:
                if (AdventureCanvas.getSaveByte(0xD) == 0) {
                    AdventureCanvas.setSaveByte(0xD, 1);
                    AdventureCanvas.addOwnedItem(0xB);
                    AdventureCanvas.scheduleLocalTextThenScene(4, itemId == 0xC00 ? 9 : 0xB);
                } else {
                    AdventureCanvas.showScene(itemId == 0xC00 ? 9 : 0xB);
                }
                break;
            case 0xD00:
                AdventureCanvas.showScene(9);
                break;
            case 0xE00:
                // Only a 0 is raised to 1, so later values of byte 0x1B set by scenes 9 and 6 are
                // kept.
                if (AdventureCanvas.getSaveByte(0x1B) == 0) {
                    AdventureCanvas.setSaveByte(0x1B, 1);
                }
                AdventureCanvas.showScene(9);
                break;
            case 0x1000:
                AdventureCanvas.showScene(5);
                break;
            case 0x1001:
                // Outside stage 5 this id does not move. The first pass grants item 0xA and sets
                // bytes 0xB and 0xE to 1; later passes show text 4.
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.showScene(0x18);
                } else if (AdventureCanvas.getSaveByte(0xB) == 0) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.setSaveByte(0xB, 1);
                    AdventureCanvas.addOwnedItem(0xA);
                    AdventureCanvas.setSaveByte(0xE, 1);
                } else {
                    AdventureCanvas.scheduleLocalText(4);
                }
                break;
            case 0x1100:
                AdventureCanvas.showScene(5);
                break;
            case 0x1200:
                AdventureCanvas.showScene(4);
                break;
            case 0x1201:
                if (AdventureCanvas.getSaveByte(4) == 1) {
                    AdventureCanvas.scheduleLocalText(2);
                } else {
                    AdventureCanvas.showScene(0x13);
                }
                break;
            case 0x1300:
                AdventureCanvas.showScene(0x12);
                break;
            case 0x1400:
                AdventureCanvas.showScene(0x13);
                break;
            case 0x1401:
                AdventureCanvas.showScene(0x15);
                break;
            case 0x1402:
                // Byte 0x1C reaches 2 when 0x1A is used on 0x1403 in scene 0x14.
                if (AdventureCanvas.getSaveByte(0x1C) < 2) {
                    AdventureCanvas.scheduleLocalText(2);
                } else {
                    AdventureCanvas.showScene(0x16);
                }
                break;
            case 0x1500:
                AdventureCanvas.showScene(0x14);
                break;
            case 0x1600:
                AdventureCanvas.showScene(0x14);
                break;
            case 0x1603:
                // The one-time text 9 fires at byte 0x1D = 4, which then becomes 5 so later passes
                // go straight to scene 0x17.
                if (AdventureCanvas.getSaveByte(0x1D) == 4) {
                    AdventureCanvas.scheduleLocalTextThenScene(9, 0x17);
                    AdventureCanvas.setSaveByte(0x1D, 5);
                } else {
                    AdventureCanvas.showScene(0x17);
                }
                break;
            case 0x1700:
                AdventureCanvas.showScene(0x16);
                break;
            case 0x1808:
                AdventureCanvas.showScene(0x10);
                break;
            case 0x1900:
                AdventureCanvas.showScene(4);
                break;
            case 0x1901:
                AdventureCanvas.showScene(0x1B);
                break;
            case 0x1902:
                AdventureCanvas.showScene(0x1A);
                break;
            case 0x1A00:
                // Byte 0x18 is set by taking 0x1A01 or 0x1A02. The next exit plays text 2 once and
                // clears it.
                if (AdventureCanvas.getSaveByte(0x18) == 1) {
                    AdventureCanvas.setSaveByte(0x18, 0);
                    AdventureCanvas.scheduleLocalTextThenScene(2, 0x19);
                } else {
                    AdventureCanvas.showScene(0x19);
                }
                break;
            case 0x1B00:
                // While byte 0x19 is 0 and byte 0x17 is 1 (set by talking to 0x1B01), this exit
                // instead grants 0x13, clears 0x17 and marks 0x1B02 and 0x1B03. Once 0x19 is
                // nonzero, holding 0x1B05 means the item is removed and text 3 plays before
                // leaving.
                if (AdventureCanvas.getSaveByte(0x19) == 0) {
                    if (AdventureCanvas.getSaveByte(0x17) == 1) {
                        AdventureCanvas.scheduleLocalText(8);
                        AdventureCanvas.addOwnedItem(0x13);
                        AdventureCanvas.setSaveByte(0x17, 0);
                        AdventureCanvas.addMarkedItem(0x1B02);
                        AdventureCanvas.addMarkedItem(0x1B03);
                    } else {
                        AdventureCanvas.showScene(0x19);
                    }
                } else if (AdventureCanvas.hasOwnedItem(0x1B05)) {
                    AdventureCanvas.removeOwnedItem(0x1B05);
                    AdventureCanvas.removeMarkedItem(0x1B05);
                    AdventureCanvas.scheduleLocalTextThenScene(3, 0x19);
                } else {
                    AdventureCanvas.showScene(0x19);
                }
                break;
            case 0x1C00:
                // Byte 0x14 stays at 7 after this, so every later use of this exit repeats text
                // 0xB before scene 1.
                if (AdventureCanvas.getSaveByte(0x14) == 7) {
                    AdventureCanvas.scheduleLocalTextThenScene(0xB, 1);
                    AdventureCanvas.removeMarkedItem(0x103);
                    AdventureCanvas.removeMarkedItem(0x104);
                } else {
                    AdventureCanvas.showScene(1);
                }
                break;
            case 0x1D00:
                AdventureCanvas.showScene(9);
                break;
            case 0x1E05:
                // Sets byte 3 to 2, which hides scene 6 image 1, before text 3 leads to scene 6.
                AdventureCanvas.setSaveByte(3, 2);
                AdventureCanvas.scheduleLocalTextThenScene(3, 6);
                break;
            case 0x2600:
                AdventureCanvas.showScene(9);
                break;
        }
    }

    /**
     * Handles the take verb. Takeable ids are added to the inventory under their own id with
     * global text 8. Some ids only answer with a local text, and a few also set a flag that other
     * handlers read.
     */
    public static final void handleTake(int itemId) {
        if (guard11 != GateTable.values[11]) return;
        switch (itemId) {
            case 0x301:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x404:
                AdventureCanvas.scheduleLocalText(10);
                break;
            case 0x605:
                AdventureCanvas.scheduleLocalText(6);
                break;
            case 0x606:
                AdventureCanvas.scheduleLocalText(0xD);
                // The 0x606 taken here is later unmarked on the stage-4 arrival in scene 6 and is
                // consumed when used on 0xE03 in scene 0xE.
                AdventureCanvas.addOwnedItem(0x606);
                break;
            case 0x702:
                AdventureCanvas.addOwnedItem(0x702);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x704:
                AdventureCanvas.addOwnedItem(0x704);
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0xA02:
                // Taking 0xA02 marks it and grants items 0xD and 0xE. 0xD is loaded in scene 0x1C,
                // and 0xE turns into 15 when combined with 12.
                AdventureCanvas.addMarkedItem(0xA02);
                AdventureCanvas.addOwnedItem(0xD);
                AdventureCanvas.addOwnedItem(0xE);
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0xD03:
                AdventureCanvas.addOwnedItem(0xD03);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x1203:
                AdventureCanvas.scheduleLocalText(7);
                break;
            case 0x1302:
                AdventureCanvas.scheduleLocalText(9);
                break;
            case 0x1303:
                AdventureCanvas.addOwnedItem(0x1303);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x1305:
                AdventureCanvas.addOwnedItem(0x1305);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x1306:
                if (AdventureCanvas.hasMarkedItem(0x1307)) {
                    AdventureCanvas.scheduleLocalText(4);
                } else {
                    AdventureCanvas.scheduleLocalText(6);
                    if (AdventureCanvas.getSaveByte(0x1C) == 0) {
                        AdventureCanvas.setSaveByte(0x1C, 1);
                    }
                }
                break;
            case 0x1502:
            case 0x1503:
                // Both ids add themselves. Either one serves in the 0x19 combination and on the
                // scene 0x16 targets.
                AdventureCanvas.addOwnedItem(itemId);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x1809:
                AdventureCanvas.addOwnedItem(0x1809);
                AdventureCanvas.scheduleGlobalText(8);
                break;
            case 0x1A01:
                AdventureCanvas.addOwnedItem(0x1A01);
                AdventureCanvas.scheduleGlobalText(8);
                // Byte 0x18 makes the next go 0x1A00 play text 2 once.
                AdventureCanvas.setSaveByte(0x18, 1);
                break;
            case 0x1A02:
                AdventureCanvas.addOwnedItem(0x1A02);
                AdventureCanvas.scheduleGlobalText(8);
                AdventureCanvas.setSaveByte(0x18, 1);
                break;
            case 0x1B05:
                // Only byte 0x19 = 2 (after giving 0x15 to 0x1B04) hands over 0x1B05. Values 0 and
                // 1 give refusal texts, and any other value does nothing.
                switch (AdventureCanvas.getSaveByte(0x19)) {
                    case 0:
                        AdventureCanvas.scheduleLocalText(4);
                        break;
                    case 1:
                        AdventureCanvas.scheduleLocalText(0x10);
                        break;
                    case 2:
                        AdventureCanvas.addOwnedItem(0x1B05);
                        AdventureCanvas.scheduleGlobalText(8);
                        break;
                }
                break;
            default:
                // This rotation wraps after 1, giving global texts 3 and 4. If another handler
                // left cycleIndex at 2, the increment gives 3, which wraps to 0 and shows text 3.
                if (++cycleIndex > 1) cycleIndex = 0;
                AdventureCanvas.scheduleGlobalText(3 + cycleIndex);
                break;
        }
    }

    /**
     * Handles the talk verb. Some ids grant an item or flag, and 0x603 and 0x1E00 to 0x1E04 open
     * conversation scenes 0x1F to 0x23, whose answers are handled by handleSay.
     */
    public static final void handleTalk(int itemId) {
        if (guard11 != GateTable.values[11]) return;
        switch (itemId) {
            case 0x603:
                AdventureCanvas.showScene(0x23);
                break;
            case 0x703:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0xC02:
                // Byte 0x25 goes from 1 to 2 here and grants item 0x1E, which opens scene 0x26's
                // middle dial when used on 0x906. At 0 (before visiting scene 8 in stage 5) only
                // text 6 plays.
                if (AdventureCanvas.getSaveByte(0x25) == 0) {
                    AdventureCanvas.scheduleLocalText(6);
                } else if (AdventureCanvas.getSaveByte(0x25) == 1) {
                    AdventureCanvas.scheduleLocalText(5);
                    AdventureCanvas.addOwnedItem(0x1E);
                    AdventureCanvas.setSaveByte(0x25, 2);
                } else {
                    AdventureCanvas.scheduleLocalText(7);
                }
                break;
            case 0xD01:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x1802:
                // The first talk grants 0x1C and sets byte 0x1E to 1. 0x1C is then used on 0x1803
                // (byte 0x1E becomes 2) or given to 0x1804.
                if (AdventureCanvas.getSaveByte(0x1E) == 0) {
                    AdventureCanvas.scheduleLocalText(7);
                    AdventureCanvas.addOwnedItem(0x1C);
                    AdventureCanvas.setSaveByte(0x1E, 1);
                } else {
                    AdventureCanvas.scheduleLocalText(8);
                }
                break;
            // No guard, so every talk grants 0x12 again and sets byte 0x17. Pressing 0x1B02 or
            // passing go 0x1B00 later clears that flag.
            case 0x1B01:
                AdventureCanvas.scheduleLocalText(7);
                AdventureCanvas.addOwnedItem(0x12);
                AdventureCanvas.setSaveByte(0x17, 1);
                AdventureCanvas.removeMarkedItem(0x1B02);
                break;
            case 0x1B03:
                AdventureCanvas.scheduleLocalText(6);
                break;
            case 0x1B04:
                if (AdventureCanvas.getSaveByte(0x19) == 1) {
                    AdventureCanvas.scheduleLocalText(0xA);
                } else if (AdventureCanvas.getSaveByte(0x19) == 2) {
                    AdventureCanvas.scheduleLocalText(0xE);
                } else {
                    AdventureCanvas.scheduleLocalText(0xB);
                }
                break;
            case 0x1E00:
                AdventureCanvas.showScene(0x1F);
                break;
            case 0x1E01:
                AdventureCanvas.showScene(0x20);
                break;
            case 0x1E02:
                AdventureCanvas.showScene(0x21);
                break;
            case 0x1E03:
                AdventureCanvas.showScene(0x22);
                break;
            case 0x1E04:
                AdventureCanvas.showScene(0x23);
                break;
            default:
                // Unknown talk targets always show global text 0; this handler does not use the
                // rotation.
                AdventureCanvas.scheduleGlobalText(0);
                break;
        }
    }

    /**
     * Handles the look verb. Ids below 0x100 are the items granted by event code and get global
     * descriptions. Larger ids get local texts, and several of them hand out items once, guarded
     * by a save byte.
     */
    public static final void handleLook(int scene, int itemId) {
        if (guard9 != GateTable.values[9]) return;
        switch (itemId) {
            // Items 9, 0xD and 0x10, the three that can be loaded in scene 0x1C, share global text
            // 0x19.
            case 0:
                AdventureCanvas.scheduleGlobalText(0x15);
                break;
            case 3:
                AdventureCanvas.scheduleGlobalText(0x16);
                break;
            case 4:
                AdventureCanvas.scheduleGlobalText(0x17);
                break;
            case 8:
                AdventureCanvas.scheduleGlobalText(0x18);
                break;
            case 9:
            case 0x0D:
            case 0x10:
                AdventureCanvas.scheduleGlobalText(0x19);
                break;
            case 0x14:
                AdventureCanvas.scheduleGlobalText(0x1A);
                break;
            case 0x16:
                AdventureCanvas.scheduleGlobalText(0x1B);
                break;
            case 0x17:
                AdventureCanvas.scheduleGlobalText(0x1C);
                break;
            case 0x1E:
                AdventureCanvas.scheduleGlobalText(0x1D);
                break;
            case 0x202:
                // Byte 2 at 0 or 1 sets it to 1 and unmarks 0x203. Using item 0 on 0x203 in scene
                // 2 re-marks it and raises byte 2 to 2, after which this shows global text 5.
                if (AdventureCanvas.getSaveByte(2) <= 1) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.setSaveByte(2, 1);
                    AdventureCanvas.removeMarkedItem(0x203);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x203:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x301:
                // The first look grants item 0, the item used on 0x203 in scene 2.
                if (AdventureCanvas.getSaveByte(1) == 0) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.setSaveByte(1, 1);
                    AdventureCanvas.addOwnedItem(0);
                } else {
                    AdventureCanvas.scheduleLocalText(4);
                }
                break;
            case 0x404:
                AdventureCanvas.scheduleLocalText(9);
                break;
            case 0x504:
                if (AdventureCanvas.getSaveByte(0x10) == 0) {
                    AdventureCanvas.scheduleLocalText(10);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x505:
                // With byte 8 at 2 this sets byte 9, which unlocks the 0x701 reward and scene 5's
                // overlay until the player leaves through 0x500, 0x501 or 0x700.
                if (AdventureCanvas.getSaveByte(8) == 2) {
                    AdventureCanvas.setSaveByte(9, 1);
                    AdventureCanvas.scheduleLocalText(7);
                } else {
                    AdventureCanvas.scheduleLocalText(5);
                }
                break;
            case 0x506:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x603:
                AdventureCanvas.scheduleLocalText(0x11);
                break;
            case 0x604:
                // The first look grants items 1 and 2. Item 1 with 0x702 yields 3, and item 2 with
                // 5 yields 7.
                if (AdventureCanvas.getSaveByte(5) == 0) {
                    AdventureCanvas.setSaveByte(5, 1);
                    AdventureCanvas.addOwnedItem(1);
                    AdventureCanvas.addOwnedItem(2);
                    AdventureCanvas.scheduleLocalText(3);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x605:
                AdventureCanvas.scheduleLocalText(0x10);
                break;
            case 0x606:
                AdventureCanvas.scheduleGlobalText(0x12);
                break;
            case 0x701:
                // Byte 10 makes the reward one-time, and byte 9 must be set first. Items 5 and 6
                // feed the 2+5 and 6-on-0x605 combinations.
                if (AdventureCanvas.getSaveByte(10) == 1) {
                    AdventureCanvas.scheduleGlobalText(5);
                } else if (AdventureCanvas.getSaveByte(9) == 1) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.addOwnedItem(5);
                    AdventureCanvas.addOwnedItem(6);
                    AdventureCanvas.setSaveByte(10, 1);
                } else {
                    AdventureCanvas.scheduleLocalText(2);
                }
                break;
            case 0x702:
                AdventureCanvas.scheduleGlobalText(10);
                break;
            case 0x703:
                AdventureCanvas.scheduleLocalText(6);
                break;
            case 0x704:
                AdventureCanvas.scheduleGlobalText(0x1E);
                break;
            case 0x705:
                if (AdventureCanvas.getSaveByte(4) == 4) {
                    AdventureCanvas.scheduleLocalText(8);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x801:
                AdventureCanvas.scheduleLocalText(9);
                break;
            case 0x802:
                if (AdventureCanvas.getSaveByte(8) == 4) {
                    AdventureCanvas.scheduleLocalText(6);
                } else {
                    AdventureCanvas.scheduleLocalText(0xB);
                }
                break;
            case 0x803:
                if (AdventureCanvas.getSaveByte(6) == 0) {
                    AdventureCanvas.scheduleLocalText(3);
                } else {
                    AdventureCanvas.scheduleLocalText(5);
                }
                break;
            case 0x902:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x904:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x905:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x906:
                // Opens scene 0x26 without setting byte 0x21, so enterScene sends the player back
                // to scene 9 until 0x1E has been used on 0x906.
                AdventureCanvas.showScene(0x26);
                break;
            case 0xA02:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0xB02:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0xC02:
                if (AdventureCanvas.getSaveByte(4) == 5) {
                    AdventureCanvas.scheduleLocalText(9);
                } else {
                    AdventureCanvas.scheduleLocalText(8);
                }
                break;
            case 0xD01:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0xD02:
                // Item 0x11 granted here combines with 0x13 into 0x14. Use 0x1703 in stage 4
                // removes it.
                if (AdventureCanvas.getSaveByte(0x16) == 0) {
                    AdventureCanvas.scheduleLocalText(4);
                    AdventureCanvas.addOwnedItem(0x11);
                    AdventureCanvas.setSaveByte(0x16, 1);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0xE01:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0xE02:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0xE03:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0xF00:
                // Sets stage 6 and clears byte 0, so the scene 1 arrival after text 2 plays its
                // stage 6 case (sound 0 and text 0xB).
                AdventureCanvas.setSaveByte(4, 6);
                AdventureCanvas.setSaveByte(0, 0);
                AdventureCanvas.scheduleLocalTextThenScene(2, 1);
                break;
            case 0x1002:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x1101:
                if (AdventureCanvas.getSaveByte(0xD) < 3) {
                    AdventureCanvas.scheduleLocalText(2);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x1202:
                if (AdventureCanvas.getSaveByte(4) == 1) {
                    // In stage 1, byte 7 values other than 0 and 1 schedule nothing. Byte 7
                    // becomes 1 when item 4 is used on 0x506.
                    switch (AdventureCanvas.getSaveByte(7)) {
                        case 0:
                            AdventureCanvas.scheduleLocalText(3);
                            break;
                        case 1:
                            AdventureCanvas.scheduleLocalText(4);
                            break;
                    }
                } else {
                    AdventureCanvas.scheduleLocalText(6);
                }
                break;
            case 0x1203:
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0x1302:
                AdventureCanvas.scheduleLocalText(8);
                break;
            case 0x1303:
                if (AdventureCanvas.getSaveByte(0xD) < 2) {
                    AdventureCanvas.scheduleGlobalText(0x14);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x1306:
                AdventureCanvas.scheduleLocalText(0xA);
                break;
            case 0x1501:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x1601:
                AdventureCanvas.scheduleLocalText(0xB);
                break;
            case 0x1602:
                AdventureCanvas.scheduleLocalText(0xC);
                break;
            case 0x1701:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x1702:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x1703:
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0x1800:
                // The one-time item 0x1D combines with 0x1303 in scene 0x18 to start stage 5.
                if (AdventureCanvas.getSaveByte(0x1F) == 0) {
                    AdventureCanvas.scheduleLocalText(2);
                    AdventureCanvas.addOwnedItem(0x1D);
                    AdventureCanvas.setSaveByte(0x1F, 1);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x1801:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x1802:
                AdventureCanvas.scheduleLocalText(0x14);
                break;
            case 0x1803:
                AdventureCanvas.scheduleLocalText(0x15);
                break;
            case 0x1804:
                AdventureCanvas.scheduleLocalText(6);
                break;
            case 0x1805:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x1806:
            case 0x1807:
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0x1809:
                AdventureCanvas.scheduleGlobalText(0x21);
                break;
            case 0x1B01:
                AdventureCanvas.scheduleLocalText(0x11);
                break;
            case 0x1B03:
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0x1B04:
                if (AdventureCanvas.getSaveByte(0x19) == 2) {
                    AdventureCanvas.scheduleLocalText(0xE);
                } else {
                    AdventureCanvas.scheduleLocalText(2);
                }
                break;
            case 0x1C01:
                AdventureCanvas.scheduleLocalText(0xD);
                break;
            case 0x1C03:
                // Scene 0x1C check. Press 0x1C02 sets byte 0x13 only after an item is loaded, so
                // here byte 0x12 is 1, 2 or 3. The setting in byte 0x15 must be 0 for item 0xD and
                // 1 for items 0x10 and 9. A match ORs bit 1, 2 or 4 into byte 0x14 and clears 0x12
                // and 0x13 so the next item can be loaded. A miss gives text 0xC and leaves them,
                // so the setting can be changed and tried again.
                if (AdventureCanvas.getSaveByte(0x13) == 1) {
                    byte choice = AdventureCanvas.getSaveByte(0x15);
                    switch (AdventureCanvas.getSaveByte(0x12)) {
                        case 1:
                            if (choice == 0) {
                                AdventureCanvas.scheduleLocalText(8);
                                // OR keeps earlier results and makes repeats harmless. After all
                                // three items byte 0x14 is 1 | 2 | 4 = 7, the value go 0x201 and
                                // go 0x1C00 test for.
                                AdventureCanvas.setSaveByte(0x14, AdventureCanvas.getSaveByte(0x14) | 1);
                                AdventureCanvas.setSaveByte(0x12, 0);
                                AdventureCanvas.setSaveByte(0x13, 0);
                                break;
                            }
                            AdventureCanvas.scheduleLocalText(0xC);
                            break;
                        case 2:
                            if (choice == 1) {
                                AdventureCanvas.scheduleLocalText(9);
                                AdventureCanvas.setSaveByte(0x14, AdventureCanvas.getSaveByte(0x14) | 2);
                                AdventureCanvas.setSaveByte(0x12, 0);
                                AdventureCanvas.setSaveByte(0x13, 0);
                                break;
                            }
                            AdventureCanvas.scheduleLocalText(0xC);
                            break;
                        case 3:
                            if (choice == 1) {
                                AdventureCanvas.scheduleLocalText(10);
                                AdventureCanvas.setSaveByte(0x14, AdventureCanvas.getSaveByte(0x14) | 4);
                                AdventureCanvas.setSaveByte(0x12, 0);
                                AdventureCanvas.setSaveByte(0x13, 0);
                                break;
                            }
                            AdventureCanvas.scheduleLocalText(0xC);
                            break;
                    }
                } else {
                    AdventureCanvas.scheduleLocalText(0xC);
                }
                break;
            case 0x1D01:
                // The one-time item 12 combines with 14 into 15, which used on 0x1101 in scene
                // 0x11 sets byte 0xD to 3.
                if (AdventureCanvas.getSaveByte(0xF) == 0) {
                    AdventureCanvas.addOwnedItem(12);
                    AdventureCanvas.scheduleLocalText(2);
                    AdventureCanvas.setSaveByte(0xF, 1);
                } else {
                    AdventureCanvas.scheduleGlobalText(5);
                }
                break;
            case 0x1D02:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x1E00:
                // Looking at 0x1E00 to 0x1E04 gives texts 4 to 8, while talking to the same ids
                // opens scenes 0x1F to 0x23.
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x1E01:
                AdventureCanvas.scheduleLocalText(5);
                break;
            case 0x1E02:
                AdventureCanvas.scheduleLocalText(6);
                break;
            case 0x1E03:
                AdventureCanvas.scheduleLocalText(7);
                break;
            case 0x1E04:
                AdventureCanvas.scheduleLocalText(8);
                break;
            default:
                // Look's rotation wraps after 2 and adds 5, giving global texts 5 to 7. For
                // example, cycleIndex 2 wraps to 0 and shows text 5.
                if (++cycleIndex > 2) cycleIndex = 0;
                AdventureCanvas.scheduleGlobalText(5 + cycleIndex);
                break;
        }
    }

    // ---------------------------------------------------------------
    //  Combining two items in a scene
    // ---------------------------------------------------------------
    public static final void handleUseWith(int scene, int param1, int param2) {
        // Combines the held item param1 with the target param2. Scene-specific pairs are tried
        // first and return on a match. Unmatched calls fall through to the scene-independent
        // inventory pairs after the switch, then to a rotating global refusal. The order of the
        // pair matters: 2 with 5 matches, 5 with 2 does not.
        if (guard11 != GateTable.values[11]) return;
        switch (scene) {
            case 2:
                // Item 0 on 0x203 consumes item 0, re-marks 0x203 and sets byte 2 to 2. That opens
                // go 0x201 to scene 4, and text 4 leads there.
                if (param1 == 0 && param2 == 0x203) {
                    AdventureCanvas.removeOwnedItem(0);
                    AdventureCanvas.addMarkedItem(0x203);
                    AdventureCanvas.setSaveByte(2, 2);
                    AdventureCanvas.setActiveSound(1);
                    AdventureCanvas.scheduleLocalTextThenScene(4, 4);
                    AdventureCanvas.setSaveByte(0xE, 1);
                    return;
                }
                break;
            case 4:
                // The first branch takes either held item on 0x1305 but succeeds only while 0x1303
                // is actually owned, setting byte 0xD to 2 (scene 17 then opens from use 0x504).
                // The 0x404-on-0x1303 pair gets its own text only because it fails the first test.
                if ((param1 == 0x404 || param1 == 0x1303) && param2 == 0x1305) {
                    if (AdventureCanvas.hasOwnedItem(0x1303)) {
                        AdventureCanvas.scheduleLocalText(2);
                        AdventureCanvas.setSaveByte(0xD, 2);
                    } else {
                        AdventureCanvas.scheduleLocalText(4);
                    }
                    return;
                } else if (param1 == 0x404 && param2 == 0x1303) {
                    AdventureCanvas.scheduleLocalText(3);
                    return;
                }
                break;
            case 5:
                // Item 4 on 0x506 consumes item 4, sets bytes 7 and 8 to 1 and byte 3 to 3, and
                // unmarks 0x605 before text 4 leads to scene 6.
                if (param1 == 4 && param2 == 0x506) {
                    AdventureCanvas.removeOwnedItem(4);
                    AdventureCanvas.setSaveByte(7, 1);
                    AdventureCanvas.setSaveByte(8, 1);
                    AdventureCanvas.removeMarkedItem(0x605);
                    AdventureCanvas.setSaveByte(3, 3);
                    AdventureCanvas.scheduleLocalTextThenScene(4, 6);
                    return;
                } else if (param1 == 0xB && param2 == 0x504) {
                    AdventureCanvas.removeOwnedItem(0xB);
                    AdventureCanvas.setSaveByte(0x10, 1);
                    AdventureCanvas.scheduleLocalText(8);
                    return;
                }
                break;
            case 6:
                // Items 2 and 7 are refused at 0x605. Item 6 there becomes item 8 and re-marks
                // 0x605, the mark removed by the scene 5 combination.
                if ((param1 == 2 || param1 == 7) && param2 == 0x605) {
                    AdventureCanvas.scheduleLocalText(7);
                    return;
                } else if (param1 == 6 && param2 == 0x605) {
                    AdventureCanvas.removeOwnedItem(6);
                    AdventureCanvas.addOwnedItem(8);
                    AdventureCanvas.addMarkedItem(0x605);
                    AdventureCanvas.scheduleLocalText(8);
                    return;
                }
                break;
            case 8:
                if (param1 == 0x702 && param2 == 0x803) {
                    AdventureCanvas.scheduleLocalText(4);
                    return;
                } else if (param1 == 3 && param2 == 0x803 && AdventureCanvas.getSaveByte(6) == 0) {
                    AdventureCanvas.setSaveByte(6, 1);
                    AdventureCanvas.addOwnedItem(4);
                    AdventureCanvas.scheduleLocalText(2);
                    return;
                }
                break;
            case 9:
                // 0x17 on 0x904 sets byte 0x1A (the use 0x904 shortcut). 0x1E on 0x906 sets byte
                // 0x21, so scene 0x26 stays open and shows its middle dial.
                if (param1 == 0x17 && param2 == 0x904) {
                    AdventureCanvas.setSaveByte(0x1A, 1);
                    AdventureCanvas.removeOwnedItem(0x17);
                    AdventureCanvas.scheduleLocalTextThenScene(5, 0x0E);
                    return;
                } else if (param1 == 0x1E && param2 == 0x906) {
                    AdventureCanvas.setSaveByte(0x21, 1);
                    AdventureCanvas.showScene(0x26);
                    return;
                }
                break;
            case 0xB:
                // Byte 0xC here is save byte 12 elsewhere. Setting it to 2 opens go 0xB01 and use
                // 0x902's later shortcut, and shows scene 0xB's image.
                if (param1 == 0xA && param2 == 0xB02) {
                    AdventureCanvas.scheduleLocalTextThenScene(2, 0xC);
                    AdventureCanvas.setSaveByte(0xC, 2);
                    AdventureCanvas.setSaveByte(0xE, 2);
                    AdventureCanvas.removeOwnedItem(0xA);
                    return;
                }
                break;
            case 0xE:
                // Turns 0x606 into item 0x18, which is used on 0x1302 in scene 0x13.
                if (param1 == 0x606 && param2 == 0xE03) {
                    AdventureCanvas.scheduleLocalText(5);
                    AdventureCanvas.removeOwnedItem(0x606);
                    AdventureCanvas.addOwnedItem(0x18);
                    return;
                }
                break;
            case 0x11:
                // Item 15 on 0x1101 sets byte 0xD to 3, which drawScene scene 0x11 and enterScene
                // scene 5 test for.
                if (param1 == 0xF && param2 == 0x1101) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.removeOwnedItem(0xF);
                    AdventureCanvas.setSaveByte(0xD, 3);
                    return;
                }
                break;
            case 0x13:
                // Marks 0x1302, which hides scene 0x13 image 1, and unmarks 0x1307, which unlocks
                // the 0x1306 branch that sets byte 0x1C. The granted item 0x19 combines with
                // 0x1502 or 0x1503.
                if (param1 == 0x18 && param2 == 0x1302) {
                    AdventureCanvas.scheduleLocalText(3);
                    AdventureCanvas.addMarkedItem(0x1302);
                    AdventureCanvas.removeMarkedItem(0x1307);
                    AdventureCanvas.addOwnedItem(0x19);
                    return;
                }
                break;
            case 0x14:
                if (param1 == 0x1403 && (param2 == 0x1502 || param2 == 0x1503)) {
                    AdventureCanvas.scheduleLocalText(3);
                    return;
                } else if (param1 == 0x1A && param2 == 0x1403) {
                    AdventureCanvas.scheduleLocalTextThenScene(4, 0x16);
                    AdventureCanvas.removeOwnedItem(0x1A);
                    AdventureCanvas.setSaveByte(0x1C, 2);
                    return;
                }
                break;
            case 0x16:
                // The first object used records its target in byte 0x1D (1 for 0x1601, 2 for
                // 0x1602) and yields 0x1B. 0x1B must then go on the other target: with 2 on
                // 0x1601, with 1 on 0x1602. Either way byte 0x1D becomes 3, and a wrong pairing
                // gives text 4.
                if ((param1 == 0x1502 || param1 == 0x1503) && param2 == 0x1601) {
                    AdventureCanvas.removeOwnedItem(param1);
                    AdventureCanvas.addOwnedItem(0x1B);
                    AdventureCanvas.setSaveByte(0x1D, 1);
                    AdventureCanvas.scheduleLocalText(2);
                    return;
                } else if ((param1 == 0x1502 || param1 == 0x1503) && param2 == 0x1602) {
                    AdventureCanvas.removeOwnedItem(param1);
                    AdventureCanvas.addOwnedItem(0x1B);
                    AdventureCanvas.setSaveByte(0x1D, 2);
                    AdventureCanvas.scheduleLocalText(3);
                    return;
                } else if (param1 == 0x1B && param2 == 0x1601) {
                    if (AdventureCanvas.getSaveByte(0x1D) == 2) {
                        AdventureCanvas.removeOwnedItem(0x1B);
                        AdventureCanvas.setSaveByte(0x1D, 3);
                        AdventureCanvas.scheduleLocalText(5);
                    } else {
                        AdventureCanvas.scheduleLocalText(4);
                    }
                    return;
                } else if (param1 == 0x1B && param2 == 0x1602) {
                    if (AdventureCanvas.getSaveByte(0x1D) == 1) {
                        AdventureCanvas.removeOwnedItem(0x1B);
                        AdventureCanvas.setSaveByte(0x1D, 3);
                        AdventureCanvas.scheduleLocalText(6);
                    } else {
                        AdventureCanvas.scheduleLocalText(4);
                    }
                    return;
                }
                break;
            case 0x18:
                // 0x1C on 0x1803 marks three objects and sets byte 0x1E to 2. 0x1D on 0x1303
                // starts stage 5, clears bytes 0xE and 0, and swaps the 0x1808 mark for 0x1801.
                if (param1 == 0x1C && param2 == 0x1803) {
                    AdventureCanvas.scheduleLocalText(10);
                    AdventureCanvas.removeOwnedItem(0x1C);
                    AdventureCanvas.addMarkedItem(0x1802);
                    AdventureCanvas.addMarkedItem(0x1803);
                    AdventureCanvas.addMarkedItem(0x1804);
                    AdventureCanvas.setSaveByte(0x1E, 2);
                    return;
                } else if (param1 == 0x1D && param2 == 0x1303) {
                    AdventureCanvas.scheduleLocalTextThenScene(0x10, 0x18);
                    AdventureCanvas.setSaveByte(0xE, 0);
                    AdventureCanvas.setSaveByte(4, 5);
                    AdventureCanvas.setSaveByte(0, 0);
                    AdventureCanvas.addMarkedItem(0x1801);
                    AdventureCanvas.removeMarkedItem(0x1808);
                    return;
                }
                break;
            case 0x1B:
                // 0x704 on 0x1B05 sets byte 0x19 to 1 and yields 0x16, the same byte the 0x14 +
                // 0x1A02 combination sets.
                if (param1 == 0x1A01 && param2 == 0x1B05) {
                    AdventureCanvas.scheduleLocalText(0x12);
                    return;
                } else if (param1 == 0x704 && param2 == 0x1B05) {
                    AdventureCanvas.removeOwnedItem(0x704);
                    AdventureCanvas.removeOwnedItem(0x1B05);
                    AdventureCanvas.setSaveByte(0x19, 1);
                    AdventureCanvas.addOwnedItem(0x16);
                    AdventureCanvas.scheduleLocalText(0xF);
                    return;
                }
                break;
            case 0x1C:
                // Scene 0x1C accepts one loaded item at a time: 0xD sets byte 0x12 to 1, 0x10 sets
                // 2 and 9 sets 3. While byte 0x12 is nonzero every load gives text 7, until a
                // correct look at 0x1C03 clears it.
                if (param1 == 0xD && param2 == 0x1C01) {
                    if (AdventureCanvas.getSaveByte(0x12) == 0) {
                        AdventureCanvas.scheduleLocalText(2);
                        AdventureCanvas.setSaveByte(0x12, 1);
                        AdventureCanvas.removeOwnedItem(0xD);
                    } else {
                        AdventureCanvas.scheduleLocalText(7);
                    }
                    return;
                } else if (param1 == 9 && param2 == 0x1C01) {
                    if (AdventureCanvas.getSaveByte(0x12) == 0) {
                        AdventureCanvas.scheduleLocalText(4);
                        AdventureCanvas.setSaveByte(0x12, 3);
                        AdventureCanvas.removeOwnedItem(9);
                    } else {
                        AdventureCanvas.scheduleLocalText(7);
                    }
                    return;
                } else if (param1 == 0x10 && param2 == 0x1C01) {
                    if (AdventureCanvas.getSaveByte(0x12) == 0) {
                        AdventureCanvas.scheduleLocalText(3);
                        AdventureCanvas.setSaveByte(0x12, 2);
                        AdventureCanvas.removeOwnedItem(0x10);
                    } else {
                        AdventureCanvas.scheduleLocalText(7);
                    }
                    return;
                }
                break;
        }

        // Reached for scenes without a case or pairs their case did not match. A held 0x702 is
        // consumed; otherwise 0x702 is marked instead. Either way item 3 is granted.
        if (param1 == 1 && param2 == 0x702) {
            if (AdventureCanvas.hasOwnedItem(0x702)) {
                AdventureCanvas.removeOwnedItem(0x702);
            } else {
                AdventureCanvas.addMarkedItem(0x702);
            }
            AdventureCanvas.addOwnedItem(3);
            AdventureCanvas.scheduleGlobalText(9);
            return;
        }
        if (param1 == 1 && param2 == 0x1303) {
            AdventureCanvas.scheduleGlobalText(0x20);
            return;
        }
        if (param1 == 2 && param2 == 5) {
            AdventureCanvas.removeOwnedItem(2);
            AdventureCanvas.removeOwnedItem(5);
            AdventureCanvas.addOwnedItem(7);
            AdventureCanvas.scheduleGlobalText(0xB);
            return;
        }
        if (param1 == 2 && param2 == 8) {
            AdventureCanvas.scheduleGlobalText(0x1F);
            return;
        }
        // Items 7 and 8 combine into 9 and start stage 2. This clears bytes 8, 0 and 0xE and marks
        // 0x603, and the global text leads to scene 1, whose stage 2 case plays text 8.
        if (param1 == 7 && param2 == 8) {
            AdventureCanvas.removeOwnedItem(7);
            AdventureCanvas.removeOwnedItem(8);
            AdventureCanvas.addOwnedItem(9);
            AdventureCanvas.setSaveByte(8, 0);
            AdventureCanvas.addMarkedItem(0x603);
            AdventureCanvas.setSaveByte(4, 2);
            AdventureCanvas.setSaveByte(0, 0);
            AdventureCanvas.scheduleGlobalTextThenScene(12, 1);
            AdventureCanvas.setSaveByte(0xE, 0);
            return;
        }
        if (param1 == 12 && param2 == 14) {
            AdventureCanvas.removeOwnedItem(14);
            AdventureCanvas.addOwnedItem(15);
            AdventureCanvas.scheduleGlobalText(0xD);
            return;
        }
        if (param1 == 0x11 && param2 == 0x13) {
            AdventureCanvas.scheduleGlobalText(0xE);
            AdventureCanvas.removeOwnedItem(0x13);
            AdventureCanvas.addOwnedItem(0x14);
            return;
        }
        // Sets byte 0x19 to 1 without granting 0x16, unlike the scene 0x1B pairing of 0x704 with
        // 0x1B05.
        if (param1 == 0x14 && param2 == 0x1A02) {
            AdventureCanvas.removeOwnedItem(0x14);
            AdventureCanvas.removeOwnedItem(0x1A02);
            AdventureCanvas.setSaveByte(0x19, 1);
            AdventureCanvas.scheduleGlobalText(0xF);
            return;
        }
        if (param1 == 0x12 && param2 == 0xD03) {
            AdventureCanvas.removeOwnedItem(0x12);
            AdventureCanvas.removeOwnedItem(0xD03);
            AdventureCanvas.addOwnedItem(0x15);
            AdventureCanvas.scheduleGlobalText(0x10);
            return;
        }
        if (param1 == 0x16 && param2 == 0x1A01) {
            AdventureCanvas.removeOwnedItem(0x16);
            AdventureCanvas.removeOwnedItem(0x1A01);
            AdventureCanvas.addOwnedItem(0x17);
            AdventureCanvas.scheduleGlobalText(0x11);
            return;
        }
        if (param1 == 0x19 && (param2 == 0x1502 || param2 == 0x1503)) {
            AdventureCanvas.scheduleGlobalText(0x13);
            AdventureCanvas.removeOwnedItem(param2);
            AdventureCanvas.removeOwnedItem(0x19);
            AdventureCanvas.addOwnedItem(0x1A);
            return;
        }
        // Shared refusal rotation, identical to handleUse's: global texts 1, 2, 0 in turn.
        if (++cycleIndex > 2) cycleIndex = 0;
        AdventureCanvas.scheduleGlobalText(cycleIndex);
    }

    /**
     * Handles the give verb for scenes 0x18 and 0x1B. Any other scene, or a pair not listed for
     * the matched scene, breaks out to global text 1.
     */
    public static final void handleGive(int scene, int param1, int param2) {
        if (guard11 != GateTable.values[11]) return;
        switch (scene) {
            case 0x18:
                if (param1 == 0x1C && param2 == 0x1804) {
                    AdventureCanvas.scheduleLocalText(9);
                    return;
                }
                break;
            case 0x1B:
                if (param1 == 0x12 && param2 == 0x1B04) {
                    // Giving 0x12 only comments; the text depends on whether byte 0x19 has reached
                    // 1.
                    if (AdventureCanvas.getSaveByte(0x19) >= 1) {
                        AdventureCanvas.scheduleLocalText(0xC);
                    } else {
                        AdventureCanvas.scheduleLocalText(0xB);
                    }
                    return;
                } else if (param1 == 0x15 && param2 == 0x1B04) {
                    // Giving 0x15 needs byte 0x19 of at least 1. It then sets 0x19 to 2, which
                    // shows scene 0x1B image 1 and lets 0x1B05 be taken, and sets byte 0xE to 1.
                    if (AdventureCanvas.getSaveByte(0x19) >= 1) {
                        AdventureCanvas.scheduleLocalText(0xD);
                        AdventureCanvas.setSaveByte(0x19, 2);
                        AdventureCanvas.removeOwnedItem(0x15);
                        AdventureCanvas.setSaveByte(0xE, 1);
                    } else {
                        AdventureCanvas.scheduleLocalText(0xB);
                    }
                    return;
                }
                break;
        }
        AdventureCanvas.scheduleGlobalText(1);
    }

    /**
     * Handles the press verb: opens scenes 36 and 37, resets a flag, operates scene 0x1C's
     * controls and sets or checks scene 0x26's three dials.
     */
    public static final void handlePress(int itemId) {
        if (guard12 != GateTable.values[12]) return;
        switch (itemId) {
            case 0x103:
                // Scenes 36 (0x24) and 37 (0x25) are the conversation scenes whose answers
                // handleSay lists under 0x2400 and 0x2500.
                AdventureCanvas.showScene(36);
                break;
            case 0x104:
                AdventureCanvas.showScene(37);
                break;
            // These five ids return without any effect.
            case 0x1603:
            case 0x1604:
            case 0x1605:
            case 0x1606:
            case 0x1607:
                return;
            case 0x1B02:
                // Pressing clears byte 0x17 set by talking to 0x1B01, so go 0x1B00 leaves instead
                // of granting 0x13, and re-marks 0x1B02.
                AdventureCanvas.scheduleLocalText(9);
                AdventureCanvas.setSaveByte(0x17, 0);
                AdventureCanvas.addMarkedItem(0x1B02);
                break;
            case 0x1C02:
                // With nothing loaded (byte 0x12 = 0) text 5 plays. The first press after loading
                // sets byte 0x13, which look 0x1C03 requires; further presses give text 7.
                if (AdventureCanvas.getSaveByte(0x12) == 0) {
                    AdventureCanvas.scheduleLocalText(5);
                } else if (AdventureCanvas.getSaveByte(0x13) == 0) {
                    AdventureCanvas.scheduleLocalText(6);
                    AdventureCanvas.setSaveByte(0x13, 1);
                } else {
                    AdventureCanvas.scheduleLocalText(7);
                }
                break;
            case 0x1C04: {
                // Steps byte 0x15 through 0..5 and back to 0, for example 5 → 6 → 0. drawScene
                // shows it as image 4 + value.
                int ammo = AdventureCanvas.getSaveByte(0x15);
                if (++ammo > 5) ammo = 0;
                AdventureCanvas.setSaveByte(0x15, ammo);
                break;
            }
            case 0x2601: {
                // The three dials must line up after their offsets are applied
                int heel = AdventureCanvas.getSaveByte(0x22) - 1;
                int arch = AdventureCanvas.getSaveByte(0x23) + 1;
                int toe = AdventureCanvas.getSaveByte(0x24) - 2;
                if (heel == arch && arch == toe) {
                    AdventureCanvas.showScene(15);
                } else {
                    AdventureCanvas.scheduleLocalText(3);
                }
                break;
            }
            case 0x2602: {
                int heel = AdventureCanvas.getSaveByte(0x22);
                // Each arrow pair moves one dial by 1 and stops at −2 or 2. getSaveByte returns a
                // byte, so the negative values are stored as they are.
                if (heel > -2) heel--;
                AdventureCanvas.setSaveByte(0x22, heel);
                break;
            }
            case 0x2603: {
                int heel = AdventureCanvas.getSaveByte(0x22);
                if (heel < 2) heel++;
                AdventureCanvas.setSaveByte(0x22, heel);
                break;
            }
            case 0x2604: {
                int arch = AdventureCanvas.getSaveByte(0x23);
                if (arch > -2) arch--;
                AdventureCanvas.setSaveByte(0x23, arch);
                break;
            }
            case 0x2605: {
                int arch = AdventureCanvas.getSaveByte(0x23);
                if (arch < 2) arch++;
                AdventureCanvas.setSaveByte(0x23, arch);
                break;
            }
            case 0x2606: {
                int toe = AdventureCanvas.getSaveByte(0x24);
                if (toe > -2) toe--;
                AdventureCanvas.setSaveByte(0x24, toe);
                break;
            }
            case 0x2607: {
                int toe = AdventureCanvas.getSaveByte(0x24);
                if (toe < 2) toe++;
                AdventureCanvas.setSaveByte(0x24, toe);
                break;
            }
        }
    }

    public static final void handleSay(int itemId) {
        if (guard11 != GateTable.values[11]) return;
        switch (itemId) {
            case 0x1F00:
                // Handles spoken answers in the conversation scenes 0x1F to 0x25. The high byte of
                // each id matches the scene, the lower ids show local texts, and the last id of
                // each group returns to the previous scene.
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x1F01:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x1F02:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2000:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2001:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2002:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2100:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2101:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2102:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x2103:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2200:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2201:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2202:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x2203:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2300:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2301:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2302:
                AdventureCanvas.scheduleLocalText(4);
                break;
            case 0x2303:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2400:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2401:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2402:
                AdventureCanvas.showPreviousScene();
                break;
            case 0x2500:
                AdventureCanvas.scheduleLocalText(2);
                break;
            case 0x2501:
                AdventureCanvas.scheduleLocalText(3);
                break;
            case 0x2502:
                AdventureCanvas.showPreviousScene();
        }
    }

    // ---------------------------------------------------------------
    //  Utility
    // ---------------------------------------------------------------
    private static void playSceneMusic(int soundId) {
        // A byte 4 of 5 with byte 0x25 still 0 forces sound 5 over any request. Otherwise −1
        // leaves the sound untouched and any other id is set as given.
        if (guard10 != GateTable.values[10]) return;
        if (AdventureCanvas.getSaveByte(4) == 5 && AdventureCanvas.getSaveByte(0x25) == 0) {
            AdventureCanvas.setActiveSound(5);
        } else if (soundId != -1) {
            AdventureCanvas.setActiveSound(soundId);
        }
    }

    /**
     * Indoors, bytes 0xD and 0xE are tested in priority order: 0xD = 1, then 0xD = 2, then 0xE =
     * 4, then 0xE of at least 2. For example, 0xD = 3 with 0xE = 3 gives (120, 70, 80, 90). Values
     * matching no branch make no setTint call, and that holds outdoors too.
     */
    private static void setSceneLight(boolean indoors) {
        if (guard11 != GateTable.values[11]) return;
        if (indoors) {
            if (AdventureCanvas.getSaveByte(0xD) == 1) {
                AdventureCanvas.setTint(200, 20, 30, 50);
            } else if (AdventureCanvas.getSaveByte(0xD) == 2) {
                AdventureCanvas.setTint(200, 60, 40, 20);
            } else if (AdventureCanvas.getSaveByte(0xE) == 4) {
                AdventureCanvas.setTint(120, 50, 60, 70);
            } else if (AdventureCanvas.getSaveByte(0xE) >= 2) {
                AdventureCanvas.setTint(120, 70, 80, 90);
            }
        } else {
            // Outdoors only byte 0xE decides. Values 1 to 4 each have a tint, and 0 or anything
            // else sets none.
            switch (AdventureCanvas.getSaveByte(0xE)) {
                case 1:
                    AdventureCanvas.setTint(100, 60, 80, 100);
                    break;
                case 2:
                    AdventureCanvas.setTint(120, 15, 40, 80);
                    break;
                case 3:
                    AdventureCanvas.setTint(40, 60, 80, 80);
                    break;
                case 4:
                    AdventureCanvas.setTint(40, 20, 40, 80);
                    break;
            }
        }
    }
}
