/*
 * Shows the playlists screen. Navigation buttons open other screens through AppNavigation, and
 * each playlist button returns to MainActivity with the chosen name in the "open_playlist" extra.
 * These names must match the playlist values that MusicApi sends to the server.
 */
package ru.dravanex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class PlaylistsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)

        findViewById<TextView>(R.id.navCabinet).setOnClickListener {
            AppNavigation.open(this, CabinetActivity::class.java)
        }
        findViewById<TextView>(R.id.navPlaylists).setOnClickListener {
            // Already here.
        }
        findViewById<TextView>(R.id.navPlayer).setOnClickListener {
            AppNavigation.open(this, MainActivity::class.java)
        }
        findViewById<TextView>(R.id.openMainMusic).setOnClickListener {
            // "main" has no album-title mapping in MusicApi, so its items show "DravaNex".
            openPlayer("main")
        }
        findViewById<TextView>(R.id.openDisco).setOnClickListener {
            openPlayer("discohouse")
        }
        findViewById<TextView>(R.id.openPremium).setOnClickListener {
            openPlayer("premiumhouse")
        }
        findViewById<TextView>(R.id.navSubscription).setOnClickListener {
            AppNavigation.open(this, SubscriptionActivity::class.java)
        }
        findViewById<TextView>(R.id.navDocuments).setOnClickListener {
            AppNavigation.open(this, DocumentsActivity::class.java)
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and finishes any
     * activities above it, so the extra arrives through onNewIntent rather than in a new instance;
     * if none exists, a new one starts.
     */
    private fun openPlayer(playlist: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_playlist", playlist)
        }
        startActivity(intent)
    }
}
