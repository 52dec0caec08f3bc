/*
 * A mutable pair of ints, visible only within its package.
 */
package app.bible;

class IntPair{
    int first;
    int second;

    IntPair(int first, int second){
        this.first = first;
        this.second = second;
    }
}
