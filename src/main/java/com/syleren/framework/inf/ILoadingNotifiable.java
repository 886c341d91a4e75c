/*
 * Lets a caller ask its implementer to show or hide a loading spinner.
 */
package com.syleren.framework.inf;

public interface ILoadingNotifiable
{
    public void showSpinner(boolean doShowSpinner);
    
}
