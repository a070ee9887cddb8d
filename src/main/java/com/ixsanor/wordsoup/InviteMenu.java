package com.ixsanor.wordsoup;

import java.util.ArrayList;

public class InviteMenu extends GenericMenu {

	/**
	 * Adds a name to a player list once, ignoring case. With mostRecentFirst a name already in the
	 * list moves to the front and a new one goes there; otherwise a new name is appended. A null or
	 * empty name changes nothing.
	 */
	public static void addToPlayerList(ArrayList<String> playerList, String name, boolean mostRecentFirst) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (mostRecentFirst) {
			removeFromPlayerList(playerList, name);
			playerList.add(0, name);
		} else if (!existsInPlayerList(playerList, name)) {
			playerList.add(name);
		}
	}

	public static void removeFromPlayerList(ArrayList<String> playerList, String name) {
		for (int i = playerList.size() - 1; i >= 0; i--) {
			if (playerList.get(i).equalsIgnoreCase(name)) {
				playerList.remove(i);
			}
		}
	}

	public static boolean existsInPlayerList(ArrayList<String> playerList, String name) {
		for (String player : playerList) {
			if (player.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public void refreshPlayerList() {
	}

	public void sendInvite() {
	}

	public void sendEmail() {
	}
}
