package jp.co.talvetra.data;

/**
 * Box class for Object
 */
public final class ValueHolder {
    private Object value = null;

    /**
     * Get stored value
     */
    public final Object getValue(){
        return this.value;
    }

    /**
     * Set a value to be stored
     */
    public final void setValue(Object v){
        this.value = v;
    }
}
