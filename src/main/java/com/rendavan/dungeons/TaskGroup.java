/*
 * Runs a chain of entities linked through their parent fields, starting at head; an empty chain
 * does nothing and matches.
 */
package com.rendavan.dungeons;

class TaskGroup extends Entity{
    Entity head;
    
    TaskGroup(){
        this.head = null;
    }
    
    @Override
    void update(){
        for(Entity entity = this.head; entity != null; entity = entity.parent){
            entity.update();
        }
    }
    
    @Override
    boolean matches(final long date){
        boolean result = true;
        for(Entity entity = this.head; entity != null; entity = entity.parent){
            // &= calls matches on every entity, with no short-circuit on false.
            result &= entity.matches(date);
        }
        return result;
    }
}
