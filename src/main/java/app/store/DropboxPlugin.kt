/*
 * Picks the redirect URI by application id: one for in.prcj.allsync, another for every other id.
 */
package app.store

import prcj.common.Appl

class DropboxPlugin {
    companion object {
        fun redirectUri(): String {
            return if (Appl.applId() == "in.prcj.allsync") "customscheme://allsync/dropbox_auth" else "customscheme://photoshare/dropbox_auth"
        }
    }
}
