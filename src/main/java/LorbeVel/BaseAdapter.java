package LorbeVel;

class BaseAdapter extends AbstractAdapter {
}
