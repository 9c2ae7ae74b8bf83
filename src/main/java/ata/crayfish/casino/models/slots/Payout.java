/*
 * Holds one payout row for a symbol on a slot machine: the machine and symbol ids and five integer
 * values, payout_01 to payout_05. Each value has an optional text description, and the row id and
 * the symbol description are also optional.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class Payout extends Model implements Serializable {
    @JsonModel.Optional public int id;
    public int slotMachineId;

    public int symbolId;
    @JsonModel.Optional public String symbolDescription;

    public int payout_01;
    @JsonModel.Optional public String payout_01Description;
    public int payout_02;
    @JsonModel.Optional public String payout_02Description;
    public int payout_03;
    @JsonModel.Optional public String payout_03Description;
    public int payout_04;
    @JsonModel.Optional public String payout_04Description;
    public int payout_05;
    @JsonModel.Optional public String payout_05Description;
}
