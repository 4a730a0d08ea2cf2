/*
 * A mutable box holding one value of any type, null until setValue is called.
 */
package jp.co.talvetra.data;

/**
 * Box class for Object
 */
public final class ValueHolder<T> {
    private T value = null;

    /**
     * Get stored value
     */
    public final T getValue(){
        return this.value;
    }

    /**
     * Set a value to be stored
     */
    public final void setValue(T v){
        this.value = v;
    }
}
