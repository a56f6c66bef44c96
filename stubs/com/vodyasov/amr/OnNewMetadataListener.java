/*
 * Stand-in for the metadata listener of the audio stream metadata library, which no registry
 * serves. Only the callbacks that the app implements.
 */
package com.vodyasov.amr;

import java.util.List;

/**
 * Callbacks for new ICY stream headers and stream titles.
 */
public interface OnNewMetadataListener {

    void onNewHeaders(String id, List<String> icy_notice1, List<String> icy_notice2,
                      List<String> icy_name, List<String> icy_genre, List<String> icy_url);

    void onNewStreamTitle(String url, String title);
}
