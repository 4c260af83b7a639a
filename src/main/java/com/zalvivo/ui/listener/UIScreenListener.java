/*
 * Callback contract of two no-argument methods for a host screen to implement.
 */
package com.zalvivo.ui.listener;

public interface UIScreenListener {
    
    public void visitZalvivoHome();

    public void switchToFace();

}
