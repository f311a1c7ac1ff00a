package com.talvatec.akatis;

/**
 * A key press in Game's queue: when it began, its game action, how long it was held (-1 while
 * the key is still down), and whether the play loop has already acted on it.
 */
final class InputEvent {
   int time;
   int action;
   int duration = -1;
   boolean handled;
}
