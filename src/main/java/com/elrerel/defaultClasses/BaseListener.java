package com.elrerel.defaultClasses;

/**
 * Generic completion callback; the source passes itself.
 */
public interface BaseListener
{
    /**
     * A single method, so a lambda can implement it.
     */
    void onActionCompleted(Object source);
}
