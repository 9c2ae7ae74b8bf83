/*
 * Carries one wheel game update parsed as a Model. results, choices and selectedChoices stay as
 * raw JSON for callers to read. The boxed Integer fields, unlike the int fields, can hold null.
 * BonusGameChoice serves its choiceId, winAmount and specials through the WheelGameChoice getters,
 * which return the fields themselves. BonusGameWedge holds a wedge's color list, value and type.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.models.slots.BonusGameData;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WheelGameUpdate extends Model {

    public int id;

    public JSONArray results;
    public int roundId;
    public int state;
    public String stateString;

    public Integer stateValue;
    public Integer roundType;
    public Integer choicesType;

    public JSONObject choices;
    public JSONObject selectedChoices;

    public Integer totalRounds;

    public static class BonusGameChoice extends Model implements WheelGameChoice {
        public int choiceId;
        public int winAmount;
        public ArrayList<BonusGameData.BonusGameChoiceSpecialImpl> specials;

        @Override
        public int getChoiceId() {
            return choiceId;
        }

        @Override
        public int getWinAmount() {
            return winAmount;
        }

        @Override
        public ArrayList<BonusGameData.BonusGameChoiceSpecialImpl> getSpecials() {
            // Returns the list itself, not a copy, so changes made by the caller affect this
            // choice.
            return specials;
        }
    }

    public static class BonusGameWedge extends Model {
        public ImmutableList<Integer> color;

        public int value;

        public int type;
    }
}
