/*
 * Stand-in for AppIntro (com.github.AppIntro:AppIntro): a slide told when it is shown and left.
 */
package com.github.appintro;

public interface SlideSelectionListener {

    void onSlideSelected();

    void onSlideDeselected();
}
