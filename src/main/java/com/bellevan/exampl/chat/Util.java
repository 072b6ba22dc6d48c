package com.bellevan.exampl.chat;

/**
 * The chat screens' name for the shared helpers in util.Util.
 */
public class Util extends com.bellevan.exampl.util.Util {}
