/*
 * Receives fetched news and scores; ESPNClient passes both as null on failure.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import java.util.List;

public interface ESPNClientListener {
	void newsAndScoresUpdated(List<News> newsList, List<Score> scoreList);
}
