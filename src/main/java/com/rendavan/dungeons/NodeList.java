/*
 * Keeps an ordered list of ItemData keyed by each element's flags. addFiltered lets a
 * NetworkActionQueue prune an element's actors and entities before appending it. updateAll pushes
 * a ChunkData packet onto the existing elements by key, then appends the packet's rewards through
 * the same filter. writeAll serializes the elements in list order.
 */
package com.rendavan.dungeons;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class NodeList {
   List elements;
   int count;

   NodeList() {
      this.elements = new ArrayList();
   }

   /**
    * Linear scan; with duplicate keys only the first match is ever returned, and a missing key
    * gives null.
    */
   ItemData findById(int key) {
      int size = this.elements.size();

      for(int i = 0; i < size; ++i) {
         ItemData element = (ItemData)this.elements.get(i);
         if (element.flags == key) {
            return element;
         }
      }

      return null;
   }

   void addFiltered(ItemData element, NetworkActionQueue actionFilter) {
      int i;
      int size;
      // With no filter the element is appended with its actors and entities untouched.
      if (actionFilter != null) {
         actionFilter.removeSent(element);
         if (element.actors != null) {
            size = element.actors.size();
            i = 0;

            // i advances only when an actor is kept; on removal size shrinks and i stays, which
            // assumes removeActor drops the entry at i so the next actor shifts into it.
            while(i < size) {
               CombatEntity target = (CombatEntity)element.actors.get(i);
               if (actionFilter.queueEvent(element, target)) {
                  ++i;
               } else {
                  element.removeActor(target, i);
                  --size;
               }
            }
         }

         if (element.entities != null) {
            size = element.entities.size();
            i = 0;

            while(i < size) {
               Entity2 entity = (Entity2)element.entities.get(i);
               if (actionFilter.queueSend(element, entity)) {
                  ++i;
               } else {
                  element.removeEntity(entity, i);
                  --size;
               }
            }
         }
      }

      this.elements.add(element);
   }

   void updateAll(ChunkData updatePacket, SpriteBundle resolver, NetworkActionQueue actionFilter) {
      int i;
      int v;
      if (updatePacket != null) {
         i = this.elements.size();

         // Existing elements are updated before rewards are appended, so rewards from this packet
         // get no applyUpdate in this call.
         for(v = 0; v < i; ++v) {
            ItemData element = (ItemData)this.elements.get(v);
            LevelData incoming = updatePacket.findByKey(element.flags);
            element.applyUpdate(incoming, resolver, actionFilter);
         }

         if (updatePacket.rewards != null) {
            i = updatePacket.rewards.length;

            for(v = 0; v < i; ++v) {
               this.addFiltered(updatePacket.rewards[v], actionFilter);
            }
         }
      } else if (resolver != null) {
         i = this.elements.size();

         for(v = 0; v < i; ++v) {
            ((ItemData)this.elements.get(v)).applyUpdate((LevelData)null, resolver, actionFilter);
         }
      }

   }

   /**
    * Writes no element count itself, so a reader must learn the count some other way.
    */
   void writeAll(DataOutputStream out) throws IOException {
      int size = this.elements.size();

      for(int i = 0; i < size; ++i) {
         ((ItemData)this.elements.get(i)).write(out);
      }

   }
}
