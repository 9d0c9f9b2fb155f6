/*
 * Gson response carrying a success flag, a sender and the coin and timed_coin amounts, each read
 * through a getter only.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ValidationResponse implements Serializable{

	private boolean success;

	private String sender;
	private int coin;
	@SerializedName("timed_coin")
	private int timedCoin;

	public int getCoin() {
		return coin;
	}

	public int getTimedCoin() {
		return timedCoin;
	}

	public String getSender() {
		return sender;
	}

	public boolean isSuccess() {
		return success;
	}

}
