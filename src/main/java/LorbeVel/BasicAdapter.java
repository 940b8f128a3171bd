package LorbeVel;

class BasicAdapter extends Asn1Element {
}
