package LorbeVel;

interface XmlQueryResult extends Target {
}
