// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.syncher.SyncedDataHolder, the owner told of synched data changes.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
