/*
 * Subject side of observer pattern: registers IObserver instances and notifies them.
 */
package com.belrinex.observer;

public interface IObservable
{
	public void addObserver(IObserver observer);

	public void deleteObserver(IObserver observer);

	public void notifyObservers();
}
