package com.pellavan.mygpsdistance;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
