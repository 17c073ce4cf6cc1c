package com.velbetec.speechtrainer.edusoft.edos;

public final class BuildConfig {
  public final static boolean DEBUG = false;  
}
