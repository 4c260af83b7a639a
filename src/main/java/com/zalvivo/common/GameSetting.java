/*
 * Offers a static load entry point whose body currently does nothing.
 */
package com.zalvivo.common;

public class GameSetting {

  public static void load(){
  }      
}
