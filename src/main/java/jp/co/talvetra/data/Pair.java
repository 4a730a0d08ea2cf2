/*
 * Holds two values fixed at construction; SoundManager stores each sound's type and path in one.
 */
package jp.co.talvetra.data;

/**
 * Pair class
 */
public final class Pair<A, B> {
    private A first = null;
    private B second = null;

    public Pair(A first, B second){
        this.first = first;
        this.second = second;
    }

    public final A getFirst(){
        return this.first;
    }

    public final B getSecond(){
        return this.second;
    }
}
