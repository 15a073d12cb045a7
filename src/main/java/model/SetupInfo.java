package model;

import app.core.StatusInfo;

/**
 * The phone that picks up calls, from a "pku" record's setup: its device bid, its name, its
 * 10-digit number, the personal phone's own number when the MorseHub phone knows it (else null),
 * and the carrier with its support state.
 */
public final class SetupInfo {
    public final String bid;
    public final String name;
    public final String num;
    public final String self;
    public final StatusInfo carrier;

    public SetupInfo(String bid, String name, String num, String self, StatusInfo carrier) {
        this.bid = bid;
        this.name = name;
        this.num = num;
        this.self = self;
        this.carrier = carrier;
    }
}
