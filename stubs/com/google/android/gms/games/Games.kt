// Stand-ins for Google Play Games, which no registry here serves as classes: the clients give the
// intents for the leaderboard and achievements screens, which the host answers.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task

object Games {
    /**
     * The activity and account are ignored, so any account gives a client here; the clients from
     * Play Games work for the account they are given.
     */
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient()

    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient()

    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()
}

class AchievementsClient internal constructor() {
    val achievementsIntent: Task<Intent>
        get() = Task.forResult(Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"))
}

class LeaderboardsClient internal constructor() {
    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Task.forResult(Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId))
}

class GamesClient internal constructor() {
    /** No games popups are drawn on this host. */
    fun setViewForPopups(view: View) {}
}
