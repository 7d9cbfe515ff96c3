package com.mimedex.security.cryptoapi;

/**
 * cn_all   Total number of containers
 * cn_free  Number of unused containers
 * 
 * Value <0  – error by accessing card.
 * 
 * Number of unused keys in the card
 *      k512_all;  
 *      k512_free; 
 * 
 * Value <0 - error by accessing card.
 * 
 * Number of unused keys in the card
 *   k1024_all - number of all 1024 bits keys, 
 *   k1024_free - number of unused 1024 bit keys.
 *
 *   x509_all - Information of free space in the card.
 *   x509_free - Size of free space in bytes.  
 *   x509_frag - Fragmentation.
 *   x509_max - 0 – not fragmented, bigger values: 
 *              1-100 – fragmented, 100+ - maximally fragmented.
 *   x509_leak - Bytes leaking in the end of all strings. 
 *               When implementing certificates in the card their size 
 *               must not exceed (mod 200)<13. 
 */
public class CardFreeInfo {

    int cn_all;
    int cn_free;
    int k512_all;  
    int k512_free; 
    int k1024_all; 
    int k1024_free;
    int x509_all;
    int x509_free;
    int x509_frag;
    int x509_max;
    int x509_leak;
    int k1536_all;  
    int k1536_free; 
    int k2048_all; 
    int k2048_free;

    public int getCn_all() {
        return cn_all;
    }

    public void setCn_all(int cn_all) {
        this.cn_all = cn_all;
    }

    public int getCn_free() {
        return cn_free;
    }

    public void setCn_free(int cn_free) {
        this.cn_free = cn_free;
    }

    public int getK512_all() {
        return k512_all;
    }

    public void setK512_all(int k512_all) {
        this.k512_all = k512_all;
    }

    public int getK512_free() {
        return k512_free;
    }

    public void setK512_free(int k512_free) {
        this.k512_free = k512_free;
    }

    public int getK1024_all() {
        return k1024_all;
    }

    public void setK1024_all(int k1024_all) {
        this.k1024_all = k1024_all;
    }

    public int getK1024_free() {
        return k1024_free;
    }

    public void setK1024_free(int k1024_free) {
        this.k1024_free = k1024_free;
    }

    public int getX509_all() {
        return x509_all;
    }

    public void setX509_all(int x509_all) {
        this.x509_all = x509_all;
    }

    public int getX509_free() {
        return x509_free;
    }

    public void setX509_free(int x509_free) {
        this.x509_free = x509_free;
    }

    public int getX509_frag() {
        return x509_frag;
    }

    public void setX509_frag(int x509_frag) {
        this.x509_frag = x509_frag;
    }

    public int getX509_max() {
        return x509_max;
    }

    public void setX509_max(int x509_max) {
        this.x509_max = x509_max;
    }

    public int getX509_leak() {
        return x509_leak;
    }

    public void setX509_leak(int x509_leak) {
        this.x509_leak = x509_leak;
    }


    public int getK1536_all() {
        return k1536_all;
    }

    public void setK1536_all(int k1536_all) {
        this.k1536_all = k1536_all;
    }

    public int getK1536_free() {
        return k1536_free;
    }

    public void setK1536_free(int k1536_free) {
        this.k1536_free = k1536_free;
    }

    public int getK2048_all() {
        return k2048_all;
    }

    public void setK2048_all(int k2048_all) {
        this.k2048_all = k2048_all;
    }

    public int getK2048_free() {
        return k2048_free;
    }

    public void setK2048_free(int k2048_free) {
        this.k2048_free = k2048_free;
    }


}
