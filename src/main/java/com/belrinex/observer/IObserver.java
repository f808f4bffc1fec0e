/*
 * Observer callback; refresh receives the notifying IObservable as argument.
 */
package com.belrinex.observer;

public interface IObserver
{
	public void refresh(IObservable observable);
}
