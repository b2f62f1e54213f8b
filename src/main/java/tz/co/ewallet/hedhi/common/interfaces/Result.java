/*
 * One-method callback that receives a single value of type E, used to deliver asynchronous
 * results.
 */
package tz.co.ewallet.hedhi.common.interfaces;

public
interface Result<E> {
    void run(E e);
}
