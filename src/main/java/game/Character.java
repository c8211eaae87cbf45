/*
 * Builds the fixed set of eleven roster characters and appends them to GameForm.spareList. The
 * private constructor fills index, type, level and name from a table keyed by the index 0 to 10,
 * and each level equals its index. addAllToRoster creates one character per index, places each by
 * its own index and appends all eleven in index order. The shared AppData reference is fetched
 * lazily by whichever constructor runs first.
 */
package game;

import form.GameForm;

import main.AppData;

public class Character {
    /**
     * Shared by all characters and filled on first construction.
     */
    private static AppData appData = null;
    public int index;
    public int type;
    public int level;
    public String name;

    public Character() {
        if (appData == null) {
            appData = AppData.getInstance();
        }
    }

    private Character(int index) {
        if (appData == null) {
            appData = AppData.getInstance();
        }
        this.index = index;
        if (appData == null) {
            appData = AppData.getInstance();
        }
        // type keeps the constructor argument, set before the switch.
        this.type = this.index;
        switch (index) {
            case 0:
                this.index = 0;
                this.level = 0;
                this.name = "开罗君";
                return;
            case 1:
                this.index = 1;
                this.level = 1;
                this.name = "开罗君";
                return;
            case 2:
                this.index = 2;
                this.level = 2;
                this.name = "猩猩Ｇ";
                return;
            case 3:
                this.index = 3;
                this.level = 3;
                this.name = "歪罗君";
                return;
            case 4:
                this.index = 4;
                this.level = 4;
                this.name = "开罗子公主";
                return;
            case 5:
                this.index = 5;
                this.level = 5;
                this.name = "开罗君";
                return;
            case 6:
                this.index = 6;
                this.level = 6;
                this.name = "开罗君";
                return;
            case 7:
                this.index = 7;
                this.level = 7;
                this.name = "开罗君";
                return;
            case 8:
                this.index = 8;
                this.level = 8;
                this.name = "开罗君";
                return;
            case 9:
                this.index = 9;
                this.level = 9;
                this.name = "国王开罗君";
                return;
            case 10:
                this.index = 10;
                this.level = 10;
                this.name = "金开罗君";
                return;
            // An index outside 0..10 leaves level at 0 and name null.
            default:
                return;
        }
    }

    public static void addAllToRoster() {
        Character[] characters = new Character[11];
        for (int i = 0; i < characters.length; i++) {
            Character character = new Character(i);
            // Placed by the index the constructor set, which equals i for 0 to 10.
            characters[character.index] = character;
        }
        // Each call appends all eleven again; entries already in spareList are kept.
        for (int i = 0; i < 11; i++) {
            GameForm.spareList.addElement(characters[i]);
        }
    }
}
