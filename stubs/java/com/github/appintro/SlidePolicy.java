/*
 * Stand-in for AppIntro (com.github.AppIntro:AppIntro, served only by JitPack): a slide that may
 * keep the user from moving on.
 */
package com.github.appintro;

public interface SlidePolicy {

    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
