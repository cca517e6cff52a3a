/*
 * Plain record of one game held as text fields: teams, scores and status. onAddToDatabase copies
 * every field into ContentValues under a key equal to the field name.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.content.ContentValues;

public class Score {
	public String gameId;
	public String link;
	public String homeTeam;
	public String homeScore;
	public String awayScore;
	public String awayTeam;
	public String status;
	public String statusId;
	public String statusLine;
	
	public void onAddToDatabase(final ContentValues values) {
		values.put("gameId", gameId);
		values.put("link", link);
		values.put("homeTeam", homeTeam);
		values.put("homeScore", homeScore);
		values.put("awayScore", awayScore);
		values.put("awayTeam", awayTeam);
		values.put("status", status);
		values.put("statusId", statusId);
		values.put("statusLine", statusLine);
	}
}
