package LorbeVel;

/**
 * The AWS Signature Version 4 signer under the name most callers use: all of its members are Signer's.
 */
class AwsV4Signer extends Signer {
}
