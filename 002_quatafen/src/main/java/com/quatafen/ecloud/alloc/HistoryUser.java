package com.quatafen.ecloud.alloc;

/**
 * Plain holder pairing a user id with an accumulated use time.
 */
public class HistoryUser {
	public int userId;
	public long useTime;
}
