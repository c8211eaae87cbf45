/*
 * Provides a sixteen-row debug menu that edits game state directly. It can unlock areas and
 * stages, set stage flags, change coins and stamina, and change the static counters GameForm keeps
 * for a running game. It can also replay dialogue and tip screens and jump to the opening or
 * ending forms. Each frame, update rebuilds the row table from live values, applies left, right or
 * decide to the row that selectedRow names, and then moves the selection with up and down. render
 * rebuilds the same table, draws it, and registers one touch area per row, whose id carries
 * SF_MAIN plus the row index; getSetting and setSetting route those ids to selectedRow. Soft key 1
 * saves data and closes the form.
 */
package form;

import data.EventString;

import game.Area;
import game.Kairokun;

import java.io.IOException;

import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Graphics;

import main.AppData;

import surface.GameView;

/**
 * Holds only the cursor and the per-row counters between frames. Most values it edits live in data
 * or in GameForm statics, so a change made here acts on shared game state at once rather than on a
 * copy.
 */
public class DebugForm extends MyFormBase {

    protected DebugForm() {
        super(9);

    }

    public String label = "";

    /**
     * Number of leading stages in the current area that row 2 unlocks. It starts at 0, so pressing
     * decide before adjusting it locks every stage of that area. Pressing left or right first
     * brings it into the range 1 to the area's stage count.
     */
    public int itemCount;
    /**
     * Split point for row 3: stages below this index get active false and the rest get active
     * true. It starts at 0, so deciding without adjusting it marks every stage in the area active.
     */
    public int blockLimit;
    /**
     * Count of areas, from area 0, that row 1 unlocks. At its starting value of 0 a decide unlocks
     * none; left or right first brings it to at least 1, for example 0 to 1 on either key.
     */
    public int stageIndex;
    /**
     * Index into talkTitles and into the talk switch for row 11, kept between 0 and
     * talkTitles.length - 1 by the arrow handling.
     */
    public int talkIndex;
    /**
     * Index into tipTexts and into the tip switch for row 12, kept between 0 and tipTexts.length -
     * 1 by the arrow handling.
     */
    public int tipIndex;
    /**
     * Row under the cursor, 0 to 15 for the sixteen rows of buildMenu. It picks which branch of
     * update reacts to left, right and decide, and it can also be written from outside through
     * setSetting.
     */
    private int selectedRow;
    /**
     * Value text for row 11. Entry i shows while talkIndex is i, and case i of the talk switch
     * opens the matching dialogue. An entry added here with no matching case would show in the
     * menu but open nothing on decide.
     */
    protected static final String talkTitles[] = {"OP\u5f8c\u306e\uff81\uff9d\uff8a\uff9f\uff9dG\u3055\u3093",
            "\uff77\uff9d\uff78\uff9e\uff76\uff72\uff9b\u4eba\u5f62\u3068\u306f",
            "\u521d\uff78\uff98\uff71\u306f\uff7a\uff72\uff9d5\u679a",
            "\u98df\u3079\u7269\u3068\u2606\uff8c\uff9e\uff9b\uff6f\uff78",
            "\uff9c\uff72\uff9b\u304f\u3093\u306e\uff8e\uff9e\uff91",
            "\uff7a\uff72\uff9d\u3067\u8cb7\u3046\uff7d\uff77\uff99",
            "\u6c37\u3092\u3053\u308f\u3059\u306e\u6ce8\u610f\u4e8b\u9805",
            "\uff76\uff72\uff9b4\u306b\u3064\u3044\u3066",
            "\uff8a\uff9e\uff98\uff71\u306b\u3064\u3044\u3066",
            "\u6642\u9593\u306b\u3064\u3044\u3066",
            "\u30b9\u30b3\u30a2\u306b\u3064\u3044\u3066",
            "\uff8c\uff67\uff70\uff7d\uff84\uff8c\uff70\uff84\uff9e\uff71\uff98\uff71\u89e3\u653e",
            "\u304a\u304b\u3057\uff71\uff98\uff71\u89e3\u653e",
            "\u5168\uff77\uff6c\uff97\u8868\u793a"
    };
    /**
     * Value text for row 12. Entry i shows while tipIndex is i, and case i of the tip switch opens
     * record form i with EventString.messages[i]. All nine indices, 0 to 8, have a case.
     */
    protected static final String tipTexts[] = {"\uff8a\uff9e\uff70\u306e\u5f53\u305f\u308b\u5834\u6240",
            "\uff7a\uff9d\uff8e\uff9e\u3068\uff7d\uff7a\uff71",
            "\u843d\u3061\u3066\u304f\u308b\uff71\uff72\uff83\uff91",
            "\uff7d\uff80\uff70\u3092\u96c6\u3081\u3088\u3046",
            "\uff7a\uff72\uff9d\u3067\u8cb7\u3046\uff71\uff72\uff83\uff91",
            "\u79f0\u53f7\u304c\u3082\u3089\u3048\u308b",
            "\uff76\uff72\uff9b\u304f\u3093\u4eba\u5f62\u3068\u306f",
            "\uff8b\uff8f\u306b\u306a\u3063\u305f\u3089\u2026",
            "\uff76\uff72\uff9b\u304f\u3093\u306e\uff8b\u30fb\uff90\u30fb\uff82\u266a"

    };

    /**
     * Sets the soft key labels, then handles the inherited baseCounter before returning true.
     */
    @Override
    public final boolean onEnter() throws IOException {
        super.onEnter();
        switchForm(AppData.softKeyLabels[0], AppData.softKeyLabels[1]);
        // When baseCounter reads 1, it is reset to 0 and the canvas key state is cleared, so keys
        // recorded before entering do not act on the menu's first frame.
        if (baseCounter == 1) {
            baseCounter = 0;
            canvas.clearKeys();
        }
        return true;
    }

    @Override
    public final boolean onExit() {
        super.onExit();
        return true;
    }

    /**
     * Builds the row table fresh from live values, one {label, value} pair per row, so what is
     * shown tracks edits made in the same frame. Row order must stay in step with the selectedRow
     * branches in update, because row i here is the row that branch i edits. Rows 0 and 10 carry
     * an empty value, and rows 13 and 14 both show saveData.values[9].
     */
    private String[][] buildMenu() {
        return new String[][]{
                {"\u5168\uff74\uff98\uff71&\uff7d\uff83\uff70\uff7c\uff9e\u89e3\u653e(\u6c7a\u5b9a)", ""},
                {"\uff74\uff98\uff71\u306e\u958b\u9320(\u6c7a\u5b9a)", "\u3010" + stageIndex + "\u3011\u307e\u3067\uff71\uff9d\uff9b\uff6f\uff78"},
                {"\uff7d\uff83\uff70\uff7c\uff9e\u306e\u958b\u9320(\u6c7a\u5b9a)", "\u3010" + itemCount + "\u3011\u307e\u3067\uff71\uff9d\uff9b\uff6f\uff78"},
                {"\uff76\uff72\uff9b\u304f\u3093\u4eba\u5f62(\u6c7a\u5b9a)", "\u3010" + blockLimit + "\u3011\u307e\u3067\u3064\u3051\u308b"},
                {"\uff7a\uff72\uff9d", data.saveData.values[0] + " \u679a"},
                {"\u6b8b\u6a5f(Game)", GameForm.lives + " \u6a5f(\u6700\u59273\u6a5f)"},
                {"\uff7d\uff80\uff90\uff85(Max5)", data.getStamina() + ""},
                {"\u5236\u9650\u6642\u9593(Game)", GameForm.timeLeft + ""},
                {"\uff97\uff72\uff8c(\uff8a\uff9f\uff84\uff9e\uff99\u306e)", GameForm.health + ""},
                {"\uff76\uff72\uff9b4\uff79\uff9e\uff70\uff7c\uff9e", GameForm.ralrarexGauge + ""},
                {"1Wave\uff78\uff98\uff71  (Game)", ""},
                {"\u4f1a\u8a71(\u6c7a\u5b9a)", talkTitles[talkIndex]},
                {"\uff72\uff8d\uff9e\uff9d\uff84\u30fb\uff81\uff6d\uff70\uff84\uff98\uff71\uff99", tipTexts[tipIndex]},
                {"\uff75\uff70\uff8c\uff9f\uff86\uff9d\uff78\uff9e(\u6c7a\u5b9a)", data.saveData.values[9] + "\u3000\u30d0\u30fc\u30b8\u30e7\u30f3"},
                {"\uff74\uff9d\uff83\uff9e\uff68\uff9d\uff78\uff9e(\u6c7a\u5b9a)", data.saveData.values[9] + "\u3000\u30d0\u30fc\u30b8\u30e7\u30f3"},
                {"\u5236\u9650\u6642\u9593\u306e\u8868\u793a", GameForm.bonusCounter + " (0=\u975e\u8868\u793a\u30fb1=\u8868\u793a)"},
        };
    }

    /**
     * Switches only on the high 16 bits of idx. For example, SF_MAIN | 5 is 0x00020005, which
     * masks to 0x00020000 and returns selectedRow. Other keys go to the base class with their low
     * bits cleared.
     */
    @Override
    public final int getSetting(int idx, int value) {
        int ret = 0;
        switch (idx & 0xFFFF0000) {
            case SF_MAIN:
                ret = selectedRow;
                break;
            default:
                ret = super.getSetting(idx & 0xFFFF0000, value);
        }
        return ret;
    }

    /**
     * Uses the same split as getSetting: any key whose high half equals SF_MAIN stores value as
     * selectedRow as given, whatever the low bits hold. Other keys reach the base class with their
     * low bits cleared.
     */
    @Override
    public final void setSetting(int key, int value) {
        switch (key & 0xFFFF0000) {
            case SF_MAIN:
                this.selectedRow = value;
                break;
            default:
                super.setSetting(key & 0xFFFF0000, value);
        }
    }

    /**
     * Runs once per frame. Each row branch tests selectedRow, and none of them changes it, so at
     * most one row reacts per frame. All branches run before the up and down handling at the end,
     * so left, right or decide act on the row that was selected when the frame began. Returns true
     * to stay on this form, or the result of changeForm or closeForm when leaving.
     */
    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();
        // The table is built here only for its length, which the up and down wrap-around uses.
        String[][] menuItems = buildMenu();
        // key bits: 1 << 16 left, 1 << 17 up, 1 << 18 right, 1 << 19 down, 1 << 20 decide
        if (selectedRow == 0) {
            // Decide unlocks every area, and every stage inside each area.
            if (canvas.isKeyPressed(1048576)) {
                for (int i = 0; i < this.data.areas.length; i++) {
                    Area area = this.data.areas[i];
                    this.data.areas[i].unlock();
                    for (int j = 0; j < area.stages.length; j++) area.stages[j].unlock();
                }
            }
        }
        if (selectedRow == 1) {
            // Left and right repeat while held. The count stays between 1 and the number of areas;
            // with 3 areas, right at 3 stays 3.
            if (canvas.isKeyRepeated(65536)) stageIndex = AppData.atLeast(stageIndex - 1, 1);
            if (canvas.isKeyRepeated(262144)) stageIndex = AppData.atMost(stageIndex + 1, this.data.areas.length);
            // Unlocks areas 0 through stageIndex - 1. Areas beyond that are left as they were;
            // none are relocked.
            if (canvas.isKeyPressed(1048576)) {
                for (int i = 0; i < stageIndex; i++) this.data.areas[i].unlock();
            }
        }
        if (selectedRow == 2) {
            // Acts on the area whose index SelectStageForm.areaIndex holds, not on an area chosen
            // in this menu.
            Area area = this.data.areas[SelectStageForm.areaIndex];
            if (canvas.isKeyRepeated(65536)) itemCount = AppData.atLeast(itemCount - 1, 1);
            // The upper bound is the stage count of that area, so moving to another area with
            // fewer stages can leave itemCount above the new count until it is adjusted.
            if (canvas.isKeyRepeated(262144)) itemCount = AppData.atMost(itemCount + 1, area.stages.length);
            // Unlocks the first itemCount stages and sets locked on the rest. For example, with 5
            // stages and itemCount 3, stages 0 to 2 unlock and stages 3 and 4 become locked.
            if (canvas.isKeyPressed(1048576)) {
                for (int i = 0; i < area.stages.length; i++) {
                    if (i < itemCount) area.stages[i].unlock();
                    else area.stages[i].locked = true;
                }
            }
        }
        if (selectedRow == 3) {
            // Uses the same area choice as row 2, so both rows act on the stage list of
            // SelectStageForm.areaIndex.
            Area area = this.data.areas[SelectStageForm.areaIndex];
            if (canvas.isKeyRepeated(65536)) blockLimit = AppData.atLeast(blockLimit - 1, 1);
            if (canvas.isKeyRepeated(262144)) blockLimit = AppData.atMost(blockLimit + 1, area.stages.length);
            // Clears active on the first blockLimit stages and sets it on the rest. With 4 stages
            // and blockLimit 1, stage 0 gets false and stages 1 to 3 get true.
            if (canvas.isKeyPressed(1048576)) {
                for (int i = 0; i < area.stages.length; i++) {
                    if (i < blockLimit) area.stages[i].active = false;
                    else area.stages[i].active = true;
                }
            }
        }
        if (selectedRow == 4) {//coin
            // Coins move in steps of 10. The decrease is floored at 0, so 7 goes to 0; the
            // increase has no cap here.
            if (canvas.isKeyRepeated(65536)) data.saveData.values[0] = AppData.atLeastZero(data.saveData.values[0] - 10L);
            if (canvas.isKeyRepeated(262144)) data.saveData.values[0] = data.saveData.values[0] + 10;
        }
        if (selectedRow == 5) {//lives
            // Lives stay between 0 and 3; from 3, right leaves 3.
            if (canvas.isKeyRepeated(65536)) GameForm.lives = AppData.atLeast(GameForm.lives - 1, 0);
            if (canvas.isKeyRepeated(262144)) GameForm.lives = AppData.atMost(GameForm.lives + 1, 3);
        }
        if (selectedRow == 6) {//stamina
            // The stored value is values[2], but the row shows data.getStamina(). The right-key
            // cap is the literal 5.
            if (canvas.isKeyRepeated(65536)) data.saveData.values[2] = AppData.atLeastZero(data.saveData.values[2] - 1L);
            // Each right press adds one to the stored value before the cap, so 4 becomes 5 and 5
            // stays 5.
            if (canvas.isKeyRepeated(262144)) {
                long stamina = data.saveData.values[2] + 1L;
                AppData.getMaxStamina();
                data.saveData.values[2] = AppData.atMostLong(stamina, 5L);
            }
        }
        if (selectedRow == 7) {//time
            if (canvas.isKeyRepeated(65536)) {
                // Milliseconds and whole seconds step down together by one second, each floored at
                // 0 on its own.
                GameForm.timeLeftMs = AppData.atLeast(GameForm.timeLeftMs - 1000, 0);
                GameForm.timeLeft = AppData.atLeast(GameForm.timeLeft - 1, 0);
            }
            if (canvas.isKeyRepeated(262144)) {
                // Both caps come from GameForm.maxTime: maxTime * 1000 for milliseconds and
                // maxTime for seconds. With maxTime 60, the most is 60000 ms and 60 s.
                GameForm.timeLeftMs = AppData.atMost(GameForm.timeLeftMs + 1000, GameForm.maxTime * 1000);
                GameForm.timeLeft = AppData.atMost(GameForm.timeLeft + 1, GameForm.maxTime);
            }
        }
        if (selectedRow == 8) {//health
            // Health stays between 0 and GameForm.maxHealth.
            if (canvas.isKeyRepeated(65536)) GameForm.health = AppData.atLeast(GameForm.health - 1, 0);
            if (canvas.isKeyRepeated(262144))
                GameForm.health = AppData.atMost(GameForm.health + 1, GameForm.maxHealth);
        }
        // The gauge is kept within 0 to 4 here. alert is recomputed against ralrarexMax on every
        // frame this row is selected, even with no key pressed.
        if (selectedRow == 9) {//gauge
            if (canvas.isKeyRepeated(65536)) GameForm.ralrarexGauge = AppData.atLeast(GameForm.ralrarexGauge - 1, 0);
            if (canvas.isKeyRepeated(262144))
                GameForm.ralrarexGauge = AppData.atMost(GameForm.ralrarexGauge + 1, 4);
            if (GameForm.ralrarexGauge == GameForm.ralrarexMax) {
                Kairokun.alert = true;
            } else Kairokun.alert = false;
        }
        if (selectedRow == 10) {
            if (canvas.isKeyPressed(1048576)) {
                // Decide empties GameForm.blocks and GameForm.blockEffects. Calling removeAll with
                // the list itself as the argument removes every element from that list.
                GameForm.blocks.removeAll(GameForm.blocks);
                GameForm.blockEffects.removeAll(GameForm.blockEffects);
            }
        }
        if (selectedRow == 11) {//talk
            // talkIndex stays between 0 and 13, the last index of the fourteen talkTitles entries.
            if (canvas.isKeyRepeated(65536)) talkIndex = AppData.atLeast(talkIndex - 1, 0);
            if (canvas.isKeyRepeated(262144))
                talkIndex = AppData.atMost(talkIndex + 1, talkTitles.length - 1);
            // Each case opens its dialogue by calling openSubForm once per line, in source order.
            // The integer passed to newTextForm varies from line to line within a case.
            if (canvas.isKeyPressed(1048576)) {
                // Cases 0 to 13 cover each talkTitles index, so every reachable talkIndex opens
                // something.
                switch (talkIndex) {
                    case 0:
                        openSubForm(SubForm.newTextForm(2, "\u306a\u3093\u3068\u30ef\u30a4\u30ed\u304f\u3093\u306b\u30dc\u30c7\u30a3\u3092\u596a\u308f\u308c\u3066\u3057\u307e\u3063\u305f\u305e!!"));
                        openSubForm(SubForm.newTextForm(2, "\u3053\u306e\u307e\u307e\u3067\u306f\u30df\u30ca\u30c8\u793e\u304b\u3089\u65b0\u4f5c\u304c\u51fa\u306a\u304f\u306a\u3063\u3066\u3057\u307e\u3046\u304b\u3082\u3057\u308c\u306a\u3044\u2026"));
                        openSubForm(SubForm.newTextForm(2, "\u3053\u306e\u5148\u306e\u3069\u3053\u304b\u306e\u30a8\u30ea\u30a2\u306b\u96a0\u308c\u3066\u3044\u308b\u30ef\u30a4\u30ed\u304f\u3093\u3092\u5012\u3057\u3066\u3001\u5931\u308f\u308c\u305f\u30dc\u30c7\u30a3\u3092\u53d6\u308a\u623b\u305d\u3046!!"));
                        break;

                    case 1:
                        openSubForm(SubForm.newTextForm(9, "\u898b\u4e8b\u306a\u98df\u3079\u3063\u3077\u308a\u3058\u3083\u3063\u305f!\n\u305d\u3057\u3066\u3042\u306e\u30ef\u30a4\u30ed\u304f\u3093\u306e\u653b\u6483\u3092\u3059\u3079\u3066\u304b\u308f\u3059\u3068\u306f\u2026"));
                        openSubForm(SubForm.newTextForm(9, "\u305d\u306a\u305f\u3001\u3082\u3057\u3084\u4f1d\u8aac\u306e\u52c7\u8005\u306a\u306e\u304b!?"));
                        openSubForm(SubForm.newTextForm(0, "\u3044\u304b\u306b\u3082!!"));
                        openSubForm(SubForm.newTextForm(9, "\u5618\u3092\u3064\u304f\u3067\u306a\u3044\n\u9854\u304b\u3089\u624b\u8db3\u306e\u751f\u3048\u305f\u52c7\u8005\u304c\u3069\u3053\u306b\u304a\u308b\u306e\u3058\u3083\u3002"));
                        openSubForm(SubForm.newTextForm(8, "\u30fb\u30fb\u30fb!!!\n\uff08\u9854\u304b\u3089\u624b\u8db3\u306e\u751f\u3048\u305f\u738b\u69d8\u3060\u3063\u3066\u2026\uff09"));
                        openSubForm(SubForm.newTextForm(9, "\u3058\u3083\u304c\u6c17\u306b\u5165\u3063\u305f!\n\u304a\u306c\u3057\u304c\u653b\u6483\u306b\u5f53\u305f\u3089\u305a\u30af\u30ea\u30a2\u3057\u305f\u30b9\u30c6\u30fc\u30b8\u306b\u306f\u3001"));
                        openSubForm(SubForm.newTextForm(9, "\u3053\u306e\u30ad\u30e5\u30fc\u30c8\u306a\u738b\u69d8\u4eba\u5f62\u3092\u4e0e\u3048\u3088\u3046\u3067\u306f\u306a\u3044\u304b!!\u3075\u3049\u3075\u3049\u3075\u3049"));
                        openSubForm(SubForm.newTextForm(9, "\u4ed6\u306e\u30b9\u30c6\u30fc\u30b8\u3082\u3053\u306e\u8abf\u5b50\u3067\u304c\u3093\u3070\u308b\u306e\u3058\u3083!!"));
                        break;

                    case 2:
                        openSubForm(SubForm.newTextForm(2, "\u521d\u30af\u30ea\u30a2\u304a\u3081\u3067\u3068\u3046!!\n\u8a18\u5ff5\u306b\u30b3\u30a4\u30f3\u30925\u679a\u30d7\u30ec\u30bc\u30f3\u30c8\u3059\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(0, "\u3084\u3063\u305f\u30fc!!\n\u3053\u306e\u30b3\u30a4\u30f3\u306f\u3069\u3046\u3084\u3063\u3066\u4f7f\u3046\u3093\u3067\u3059\u304b\uff1f"));
                        openSubForm(SubForm.newTextForm(2, "\u3053\u306e\u30b3\u30a4\u30f3\u306f\u30b2\u30fc\u30e0\u304c\u6709\u5229\u306b\u306a\u308b\u30b9\u30ad\u30eb\u304c\u8cb7\u3048\u305f\u308a\u3001\u7279\u5225\u306a\u30b9\u30c6\u30fc\u30b8\u3067\u5fc5\u8981\u306b\u306a\u3063\u3066\u304f\u308b\u3093\u3060\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u521d\u3081\u3066\u30af\u30ea\u30a2\u3057\u305f\u30b9\u30c6\u30fc\u30b8\u3067\u306f\u30b3\u30a4\u30f3\u304c5\u679a\u3082\u3089\u3048\u308b\u304b\u3089\u3069\u3093\u3069\u3093\u6d3b\u7528\u3057\u3066\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3042\u3068\u3001\u30b3\u30f3\u30dc\u304c\u305f\u304f\u3055\u3093\u8d77\u304d\u305f\u6642\u306b\u3082\u30b3\u30a4\u30f3\u306f\u624b\u306b\u5165\u308b\u305e\u3002"));
                        openSubForm(SubForm.newTextForm(7, "\u3088\u3057!!\n\u304c\u3093\u3070\u3063\u3066\u305f\u304f\u3055\u3093\u96c6\u3081\u308b\u305e\uff5e!!"));
                        break;

                    case 3:
                        openSubForm(SubForm.newTextForm(8, "\u30ef\u30a4\u30ed\u304f\u3093\u3001\u304a\u3059\u3057\u5c4b\u3055\u3093\u306b\u9003\u3052\u308b\u3060\u306a\u3093\u3066\u3001\u306a\u3093\u3066\u7c8b\u306a\u3084\u3064\u306a\u3093\u3060!!"));
                        openSubForm(SubForm.newTextForm(6, "\u3050\u3045\uff5e\u2026\n\u307c\u304f\u3082\u304a\u8179\u6e1b\u3063\u305f\u306a\u3041"));
                        openSubForm(SubForm.newTextForm(2, "\u30b9\u30c6\u30fc\u30b8\u306f\u98df\u3079\u7269\u30d6\u30ed\u30c3\u30af\u3092\u5168\u90e8\u98df\u3079\u308b\u3068\u30af\u30ea\u30a2\u306b\u306a\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(7, "\u306a\u3041\u30fc\u3093\u3060\u3001\u307c\u304f\u306b\u3074\u3063\u305f\u308a\u3058\u3083\u306a\u3044\u304b\u30fc!!"));
                        openSubForm(SubForm.newTextForm(2, "\u30b9\u30c6\u30fc\u30b8\u306e\u4e2d\u306b\u2605\u306e\u5f62\u3092\u3057\u305f\u30d6\u30ed\u30c3\u30af\u304c\u3042\u308b\u3051\u3069\u3001\u3046\u307e\u304f\u96c6\u3081\u306a\u3044\u3068\u5148\u306b\u9032\u3081\u306a\u304f\u306a\u308b\u304b\u3082\u3057\u308c\u306a\u3044\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(7, "\u306a\u3001\u306a\u3093\u3060\u3063\u3066\u30fc!!\u30d6\u30ed\u30c3\u30af\u306e\u4e2d\u306b\u306f\u30a4\u30af\u30e9\u3084\u30de\u30b0\u30ed\u3082\u3042\u308b\u306e\u30fc!?"));
                        openSubForm(SubForm.newTextForm(2, "\u30fb\u30fb\u30fb\u805e\u3044\u3061\u3083\u3044\u306a\u3044\u306d\n\u3055\u3063\u305d\u304f\u30b9\u30c6\u30fc\u30b8\u306b\u6311\u6226\u3057\u3088\u3046!"));
                        break;

                    case 4://wairo
                        openSubForm(SubForm.newTextForm(3, "\u3053\u3093\u306a\u3068\u3053\u308d\u307e\u3067\u8ffd\u3044\u304b\u3051\u3066\u304f\u308b\u3060\u306a\u3093\u3066\u3001\u307c\u304f\u306e\u30d5\u30a1\u30f3\u306a\u306e\u304b\u3044\uff1f"));
                        openSubForm(SubForm.newTextForm(6, "\u65e9\u304f\u3053\u3053\u306b\u30b5\u30a4\u30f3\u3092\u3057\u3066\u3088\u30fc\n\u300c\u30ab\u30a4\u30ed\u304f\u3093\u3078\u300d\u3063\u3066\u66f8\u3044\u3066\u2026\n\u305d\u308c\u3088\u308a\u30dc\u30c7\u30a3\u8fd4\u3057\u3066!!"));
                        openSubForm(SubForm.newTextForm(3, "\u30d5\u30d5\u30d5\u30fb\u30fb\u30fb\u4ed5\u65b9\u306a\u3044\n\u30b5\u30a4\u30f3\u5165\u308a\u306e\u7206\u5f3e\u3092\u3084\u308b\u3088!!"));
                        openSubForm(SubForm.newTextForm(3, "\u306a\u3093\u3068\u3053\u306e\u7206\u5f3e\u306b3\u56de\u5f53\u305f\u308b\u3068\u30d1\u30c9\u30eb\u304c\u58ca\u308c\u3066\u4e0b\u306b\u843d\u3061\u3066\u3057\u307e\u3046\u306e\u3067\u3059\u3002"));
                        openSubForm(SubForm.newTextForm(3, "\u3055\u3089\u306b1\u56de\u5f53\u305f\u308b\u3054\u3068\u306b30Kcal\u6e1b\u308a\u30010Kcal\u306b\u306a\u308b\u3068\u30d1\u30c9\u30eb\u304c\u7834\u58ca\u3055\u308c\u308b"));
                        openSubForm(SubForm.newTextForm(3, "<co=ff0000>30Kcal\u4ee5\u4e0b\u306e\u6642\u306b\u30d1\u30c9\u30eb\u306b\u5f53\u305f\u308b\u3068\u4e00\u6483\u3067\u7834\u58ca\u3055\u308c\u308b</co>\u3053\u306e\u5a01\u529b!!"));
                        openSubForm(SubForm.newTextForm(3, "\u30d5\u30d5\u30d5\u30fb\u30fb\u30fb\u3069\u3046\u3060!\u3053\u308f\u3044\u3060\u308d\u3046!?"));
                        openSubForm(SubForm.newTextForm(5, "\u30fb\u30fb\u30fbZZZ"));
                        openSubForm(SubForm.newTextForm(3, "\u5bdd\u3066\u308b\u3051\u3069\u30fc\u30fc!!"));

                        break;

                    case 5:
                        openSubForm(SubForm.newTextForm(2, "\u3058\u3083\u3042\u3055\u3063\u305d\u304f\u30b3\u30a4\u30f3\u3067\u8cb7\u3048\u308b\u30b9\u30ad\u30eb\u306e\u8aac\u660e\u3092\u3059\u308b\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3010\u6c37\u3092\u3053\u308f\u3059\u3011\n\u901a\u5e38\u306e\u30ab\u30a4\u30ed\u304f\u3093\u3067\u306f\u58ca\u305b\u306a\u3044\u6c37\u30d6\u30ed\u30c3\u30af\u3092\u58ca\u3059\u3053\u3068\u304c\u3067\u304d\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u6570\u5b57\u304c\u3064\u3044\u3066\u308b\u30d6\u30ed\u30c3\u30af\u3082\u3053\u308c\u3067\u4e00\u6483\u306a\u3093\u3060\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3010\u30ab\u30a4\u30ed\u30b9\u30ea\u30fc\u3011\n\u5fc5\u6bba\u6280\u30ab\u30a4\u30ed\u30d5\u30a9\u30fc\u304c\u5c11\u306a\u304f\u306a\u308b\u3051\u30693\u3064\u8caf\u3081\u308b\u3068\u4f7f\u3048\u308b\u3088\u3046\u306b\u306a\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u30b9\u30d4\u30fc\u30c9\u30af\u30ea\u30a2\u306b\u3082\u3063\u3066\u3053\u3044\u3060\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3010\u5f37\u5316\u30d1\u30c9\u30eb\u3011\n\u7206\u5f3e\u3092\u53d7\u3051\u308b\u30683\u56de\u3067\u58ca\u308c\u3066\u3057\u307e\u3046\u30d1\u30c9\u30eb\u304c\u306a\u3093\u30685\u56de\u306b!!"));
                        openSubForm(SubForm.newTextForm(2, "\u30ef\u30a4\u30ed\u304f\u3093\u304c\u591a\u304f\u3066\u96e3\u3057\u3044\u30b9\u30c6\u30fc\u30b8\u3067\u3082\u3053\u308c\u306a\u3089\u5b89\u5fc3\u3060\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(0, "\u307c\u304f\u306e\u30dc\u30c7\u30a3\u304c\u623b\u3063\u3066\u304f\u308b\u30b9\u30ad\u30eb\u3068\u304b\u306f\u306a\u3044\u304b\u306d\uff1f"));
                        openSubForm(SubForm.newTextForm(2, "\u30fb\u30fb\u30fb\u305d\u308c\u306f\u3001\u306a\u3044\u306d"));
                        break;

                    case 6://metaru
                        openSubForm(SubForm.newTextForm(0, "\u3078\u30fc\u3093\u3057\u3093!"));
                        openSubForm(SubForm.newTextForm(10, "\u304a\u3049\uff5e\u3059\u3054\u3044!!\u8eab\u4f53\u304c\u30e1\u30bf\u30ea\u30c3\u30af\u306b\u306a\u3063\u305f\u3002\u3053\u308c\u3067\u6c37\u30d6\u30ed\u30c3\u30af\u3082\u6570\u5b57\u30d6\u30ed\u30c3\u30af\u3082\u4e00\u6483\u3060!!"));
                        openSubForm(SubForm.newTextForm(2, "\u3061\u306a\u307f\u306b\u3001\n\u30e1\u30bf\u30eb\u30ab\u30a4\u30ed\u304f\u3093\u306e\u52b9\u679c\u306f\u5b9f\u306f\u6700\u521d\u306e\u4e00\u4f53\u3060\u3051\u3067\u3001"));
                        openSubForm(SubForm.newTextForm(2, "\u4e0b\u306b\u843d\u3061\u305f\u308a\u3001\u30ab\u30a4\u30ed\u30d5\u30a9\u30fc\u306b\u5206\u88c2\u3059\u308b\u3068\u5143\u306b\u623b\u308b\u3088\u3002\u3042\u3048\u3066\u6e29\u5b58\u3057\u3066\u304a\u304f\u306e\u3082\u624b\u3060\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3067\u3082\u3001\u305d\u306e\u7834\u58ca\u529b\u306f\u304a\u58a8\u4ed8\u304d\u3060\u3088!!"));
                        break;

                    case 7://kairofour
                        openSubForm(SubForm.newTextForm(2, "\u30ab\u30a4\u30ed\u30ab\u30d7\u30bb\u30eb\u304c\uff14\u3064\u8caf\u307e\u3063\u3066\u8679\u8272\u306e\u30aa\u30fc\u30e9\u304c\u51fa\u305f\u3089\u5fc5\u6bba\u6280\u30ab\u30a4\u30ed\u30d5\u30a9\u30fc\u304c\u4f7f\u3048\u308b\u5408\u56f3\u3060!!"));
                        openSubForm(SubForm.newTextForm(2, "\u30ab\u30a4\u30ed\u304f\u3093\u3092\u30bf\u30c3\u30c1\u3059\u308b\u3068\uff14\u4f53\u306b\u5206\u88c2\u3057\u3066\u30b9\u30d4\u30fc\u30c9\u3082\u5927\u5e45\u30a2\u30c3\u30d7\u3059\u308b\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3055\u3089\u306b\u98df\u3079\u7269\u30d6\u30ed\u30c3\u30af\u306b\u5f53\u305f\u3063\u305f\u6642\u306b\u30ab\u30a4\u30ed\u304f\u3093\u306e\u6570\u306b\u5fdc\u3058\u3066\u30b9\u30b3\u30a2\u304c\u500d\u306b\u306a\u308b\u3059\u3054\u3044\u5fc5\u6bba\u6280\u3060\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3082\u3046\u4e00\u5ea6\u30ab\u30d7\u30bb\u30eb\u3092\uff14\u3064\u96c6\u3081\u308b\u3068\u518d\u3073\u30ab\u30a4\u30ed\u30d5\u30a9\u30fc\u306b\u3082\u306a\u308b\u3093\u3060\u305c\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3055\u3063\u305d\u304f\u3001\u30b2\u30fc\u30e0\u3092\u518d\u958b\u3057\u3066\u30ab\u30a4\u30ed\u304f\u3093\u3092\u30bf\u30c3\u30c1\u3057\u3066\u307f\u3088\u3046!!"));
                        break;

                    case 8:
                        openSubForm(SubForm.newTextForm(2, "\u30a2\u30a4\u30c6\u30e0\u306e\u9752\u3044\u96fb\u6c60\u3092\u30b2\u30c3\u30c8\u3057\u305f\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3053\u306e\u9752\u3044\u96fb\u6c60\u3092\u53d6\u308b\u3068\u30d0\u30ea\u30a2\u304c\u767a\u751f\u3059\u308b\u3093\u3060\u3002\u3053\u308c\u3067\u30ef\u30a4\u30ed\u304f\u3093\u306e\u30dc\u30e0\u653b\u6483\u304b\u3089\u4e00\u56de\u5b88\u3089\u308c\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3067\u3082\u3001\u30d0\u30ea\u30a2\u306e\u52b9\u679c\u306f10\u79d2\u305f\u3064\u3068\u6d88\u3048\u3061\u3083\u3046\u304b\u3089\u6cb9\u65ad\u3057\u306a\u3044\u3067\u306d!!"));
                        break;

                    case 9://jikan
                        openSubForm(SubForm.newTextForm(2, "\u30a2\u30a4\u30c6\u30e0\u306e\u7802\u6642\u8a08\u3092\u30b2\u30c3\u30c8\u3057\u305f\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u3053\u306e\u7802\u6642\u8a08\u306f\u30b9\u30c6\u30fc\u30b8\u306e\u5236\u9650\u6642\u9593\u304c5\u79d2\u4f38\u3073\u308b\u3088\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u30af\u30ea\u30a2\u6642\u306b\u5236\u9650\u6642\u9593\u304c\u591a\u3044\u307b\u3069\u30bf\u30a4\u30e0\u30dc\u30fc\u30ca\u30b9\u3082\u5897\u3048\u308b\u304b\u3089\u3001\u51fa\u6765\u308b\u3060\u3051\u30ad\u30e3\u30c3\u30c1\u3057\u305f\u3044\u306d!!"));
                        break;

                    case 10://rekodo
                        openSubForm(SubForm.newTextForm(2, "\u3053\u3053\u3067\u306f\u4eca\u9031\u3068\u6b74\u4ee3\u306e\u30ec\u30b3\u30fc\u30c9\u3092\u78ba\u8a8d\u3059\u308b\u4e8b\u304c\u3067\u304d\u308b\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u8a18\u9332\u306f<co=0066cc>\u6bce\u9031\u6708\u66dc\u65e5\u306b\u30ea\u30bb\u30c3\u30c8</co>\u3055\u308c\u308b\u304b\u3089\u6c17\u3092\u4ed8\u3051\u3066\u306d\u3002"));
                        openSubForm(SubForm.newTextForm(2, "\u30b9\u30c6\u30fc\u30b8\u3054\u3068\u306e\u30cf\u30a4\u30b9\u30b3\u30a2\u3001\u6700\u5927\u30b3\u30f3\u30dc\u3001\u30ab\u30a4\u30ed\u304f\u3093\u4eba\u5f62\u3082<co=ff0000>\u30ea\u30bb\u30c3\u30c8</co>\u3055\u308c\u308b\u304b\u3089\u6ce8\u610f\u3057\u3066\u306d!"));
                        openSubForm(SubForm.newTextForm(2, "\u3069\u3093\u3069\u3093\u653b\u7565\u3057\u3066\u65b0\u8a18\u9332\u3092\u751f\u307f\u51fa\u305d\u3046!!"));
                        break;

                    // Cases 11 and 12 each open a single line.
                    case 11:
                        openSubForm(SubForm.newTextForm(2, "\u30d5\u30a1\u30fc\u30b9\u30c8\u30d5\u30fc\u30c9\u30a2\u30ea\u30a2\u304c\u89e3\u653e\u3055\u308c\u305f\u3088!!\u3055\u3063\u305d\u304f\u6311\u6226\u3057\u3066\u307f\u3088\u3046\u3002"));
                        break;

                    case 12:
                        openSubForm(SubForm.newTextForm(2, "\u304a\u304b\u3057\u30a8\u30ea\u30a2\u304c\u89e3\u653e\u3055\u308c\u305f\u3088!!\u3055\u3063\u305d\u304f\u6311\u6226\u3057\u3066\u307f\u3088\u3046\u3002"));
                        break;

                    // Opens eleven lines, passing 0 through 10 in order as the first argument of
                    // newTextForm.
                    case 13://allkyara
                        openSubForm(SubForm.newTextForm(0, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(1, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(2, "\u30c1\u30f3\u30d1\u30f3G\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(3, "\u30ef\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(4, "\u30bd\u30d5\u5b50\u59eb\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(5, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(6, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(7, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(8, "\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(9, "\u738b\u69d8\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        openSubForm(SubForm.newTextForm(10, "\u30e1\u30bf\u30eb\u30ab\u30a4\u30ed\u304f\u3093\u3067\u3059"));
                        break;
                }
            }
        }
        // TIP
        if (selectedRow == 12) {//tip
            // tipIndex stays between 0 and 8, the last index of tipTexts.
            if (canvas.isKeyRepeated(65536)) tipIndex = AppData.atLeast(tipIndex - 1, 0);
            if (canvas.isKeyRepeated(262144))
                tipIndex = AppData.atMost(tipIndex + 1, tipTexts.length - 1);
            if (canvas.isKeyPressed(1048576)) {
                // Each case k opens newRecordForm(k, EventString.messages[k], ""), so the switch
                // acts as a direct lookup by tipIndex for indices 0 to 8.
                switch (tipIndex) {
                    case 0:
                        openSubForm(SubForm.newRecordForm(0, EventString.messages[0], ""));
                        break;
                    case 1:
                        openSubForm(SubForm.newRecordForm(1, EventString.messages[1], ""));
                        break;
                    case 2:
                        openSubForm(SubForm.newRecordForm(2, EventString.messages[2], ""));
                        break;
                    case 3:
                        openSubForm(SubForm.newRecordForm(3, EventString.messages[3], ""));
                        break;
                    case 4:
                        openSubForm(SubForm.newRecordForm(4, EventString.messages[4], ""));
                        break;
                    case 5:
                        openSubForm(SubForm.newRecordForm(5, EventString.messages[5], ""));
                        break;
                    case 6:
                        openSubForm(SubForm.newRecordForm(6, EventString.messages[6], ""));
                        break;
                    case 7:
                        openSubForm(SubForm.newRecordForm(7, EventString.messages[7], ""));
                        break;
                    case 8:
                        openSubForm(SubForm.newRecordForm(8, EventString.messages[8], ""));
                        break;
                }
            }
        }
        // Rows 13 and 14 edit the same saved values[9], kept within 0 to 7, and both rows show
        // it. Decide leaves for the opening or ending form.
        if (selectedRow == 13) {//OP
            if (canvas.isKeyRepeated(65536)) data.saveData.values[9] = AppData.atLeastZero(data.saveData.values[9] - 1L);
            if (canvas.isKeyRepeated(262144))
                data.saveData.values[9] = AppData.atMostLong(data.saveData.values[9] + 1L, 7L);
            // Returning here ends this frame's update early, which skips the up and down handling
            // and the soft key check.
            if (canvas.isKeyPressed(1048576)) return formManager.changeForm(data.openingForm);
        }
        if (selectedRow == 14) {//ED
            if (canvas.isKeyRepeated(65536)) data.saveData.values[9] = AppData.atLeastZero(data.saveData.values[9] - 1L);
            if (canvas.isKeyRepeated(262144))
                data.saveData.values[9] = AppData.atMostLong(data.saveData.values[9] + 1L, 7L);
            // As in row 13, the early return ends this frame's update, before navigation or
            // saving.
            if (canvas.isKeyPressed(1048576)) return formManager.changeForm(data.endingForm);
        }
        // Both keys flip bonusCounter between 0 and 1. From 0, (0 - 1 + 2) % 2 and (0 + 1 + 2) % 2
        // both give 1; from 1, both give 0.
        if (selectedRow == 15) {//time on off
            if (canvas.isKeyRepeated(65536))
                GameForm.bonusCounter = (GameForm.bonusCounter - 1 + 2) % 2;

            if (canvas.isKeyRepeated(262144))
                GameForm.bonusCounter = (GameForm.bonusCounter + 1 + 2) % 2;
        }
        //矢印キー
        if (canvas.isKeyRepeated(131072))
            this.selectedRow = (this.selectedRow - 1 + menuItems.length) % menuItems.length;
        // Adding the row count before the modulo keeps the result non-negative. Up from row 0
        // gives (0 - 1 + 16) % 16 = 15, and down from row 15 gives (15 + 1 + 16) % 16 = 0.
        if (canvas.isKeyRepeated(524288))
            this.selectedRow = (this.selectedRow + 1 + menuItems.length) % menuItems.length;

        // Soft key 1 saves and closes. Any exception from save is caught and dropped, so closeForm
        // runs whether or not saving succeeds.
        if (AppData.isSoftKey(1)) {
            try {
                this.data.save();
                this.data.save();
            } catch (Exception ignored) {
            }
            return formManager.closeForm();
        }
        return true;
    }

    /**
     * Redraws the whole screen on each call from a fresh buildMenu, so the labels show the values
     * that update last left.
     */
    @Override
    public final void render(Graphics g) {
        super.render(g);
        String[][] menuItems = buildMenu();
        // Fills the full view with the background colour before any text is drawn over it.
        g.setColor(Graphics.rgb(60, 60, 255));
        g.fillRect(0.0F, 0.0F, gameView.getWidth(), gameView.getHeight());


        for (int i = 0; i < menuItems.length; i++) {
            if (i < menuItems.length) {
                // The selected row gets item 8 of systemResources drawn at x 10, y i*18 + 15, and
                // orange text; every other row is drawn in white.
                if (selectedRow == i) {
                    data.systemResources.draw(g, 10.0F, (i * 18) + 15, 8);
                    g.setColor(Graphics.rgb(255, 101, 12));
                } else {
                    g.setColor(Graphics.rgb(255, 255, 255));
                }
                // Rows are 18 units apart starting at y 10, with the label at x 20 and the value
                // at x 120. For example, row 3 sits at y 64.
                g.drawString(menuItems[i][0], 20.0F, 10 + i * 18);
                // After the value, each row registers a touch area 120 wide and 18 high at its own
                // y, with id SF_MAIN | i, so the row index travels in the low 16 bits.
                g.drawString(menuItems[i][1], 120.0F, 10 + i * 18);
                //tap point
                GameView.addTouchArea(g, 4, 0, 10 + i * 18, 120, 18, SF_MAIN | i, TouchOption.create().setMargins(0, 0, 0, 4));
            }
        }


        // Four bottom buttons, each 50 wide, start at x 20. Each label is centred at 20 + i*50 +
        // 25 within its span; for example, i = 2 spans 120 to 170 and is centred at 145, y 330.
        String[] button3Set = new String[]{" \u2190 ", "\u6c7a\u5b9a", " \u2192 ", "\u623b\u308b"};
        for (int i = 0; i < button3Set.length; i++) {
            g.setColor(Graphics.rgb(60, 255, 60));
            g.setSpan((float) (20 + i * 50), (float) (20 + (i + 1) * 50));
            g.drawString(button3Set[i], 20 + i * 50 + 25, 330.0F, 2);
        }
        // The touch areas line up with the label spans above, at x 20, 70, 120 and 170, each 50 by
        // 30 from y 320. Their ids 16, 20, 18 and 22 follow the button order left, decide, right,
        // back, as their trailing comments mark.
        GameView.addTouchArea(g, 5, 20, 320, 50, 30, 16//左
        );
        GameView.addTouchArea(g, 4, 70, 320, 50, 30, 20//決定
        );
        GameView.addTouchArea(g, 5, 120, 320, 50, 30, 18//右
        );
        GameView.addTouchArea(g, 4, 170, 320, 50, 30, 22//戻る
        );
    }

    /**
     * High-half tag for this form's settings keys. getSetting, setSetting and the row touch areas
     * all use it, leaving the low 16 bits free for the row index.
     */
    protected static final int SF_MAIN = 0x00020000;

    /**
     * Returns true to the form framework whenever it asks about back handling on this screen.
     */
    @Override
    public final boolean allowsBack() {
        return true;
    }
}
