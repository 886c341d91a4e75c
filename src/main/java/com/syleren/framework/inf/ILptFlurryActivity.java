package com.syleren.framework.inf;

public interface ILptFlurryActivity
{
    /**
     * This method will return the flurry screen name of its implementing
     * activity.
     * 
     * @return the flurry screen name of the implementing activity.
     */
    public String getFlurryScreenName();
}
