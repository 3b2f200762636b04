/*
 * Package-private enum with two values, IDLE and PLAYBACK, for animator state.
 */
package com.draviria.talkinganimals.Animator;

enum ANIMATOR_STATE {IDLE, PLAYBACK};
