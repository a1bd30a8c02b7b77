/*
 * Forwards a Shoutcast info result to Radio112118 for display; on error it keeps the returned HTML
 * on the radio, but only for codes -3 and -1.
 */
package com.galravik.usanycradio;

final class Radio112118Closure15  implements ShoutcastInfoTask.ResultListener
{
    final Radio112118 radio;
    final AudioItem item;

    Radio112118Closure15(final Radio112118 async, final AudioItem item) {
    	super();
        this.radio = async;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo result) {
        Radio112118.showTrackInfo(this.radio, this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
