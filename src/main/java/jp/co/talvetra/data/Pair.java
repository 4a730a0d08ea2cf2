package jp.co.talvetra.data;

/**
 * Pair class
 */
public final class Pair {
    private Object first = null;
    private Object second = null;

    public Pair(Object first, Object second){
        this.first = first;
        this.second = second;
    }

    public final Object getFirst(){
        return this.first;
    }

    public final Object getSecond(){
        return this.second;
    }
}
