/*
 * Called by a showcase view once it is attached and once it is removed.
 */
package com.jalririx.playback.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView);

    void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView);
}
