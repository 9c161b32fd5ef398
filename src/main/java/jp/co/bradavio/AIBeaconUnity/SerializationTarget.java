/*
 * Marks objects that ObjectSerializer writes by reflection; hasTargetFields gates whether any
 * output is produced.
 */
package jp.co.bradavio.AIBeaconUnity;

interface SerializationTarget
{
    String targetFields[] = null;
    boolean hasTargetFields(); // 空判定
}
