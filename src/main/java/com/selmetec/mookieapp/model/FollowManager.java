/*
 * Holds two in-memory maps from a dog's object id to lists of dog profiles, one for followers and
 * one for followed dogs, plus a refreshed flag. Both maps offer the same operations (replace,
 * clear, read, bulk add, single add, remove), each keyed by the given dog's getObjectId(). The map
 * instances are final and returned directly by the getters, so LocalCache serializes them as they
 * stand, and a caller that edits a returned list edits this manager's state.
 */
package com.selmetec.mookieapp.model;

import com.selmetec.mookieapp.model.data.DogProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowManager {

    /**
     * Starts false and changes only through setRefreshed; LocalCache saves just the two maps, so a
     * loaded manager always starts with this flag false.
     */
    private boolean refreshed = false;

    /**
     * Key is a dog's object id; value is the dogs that follow it. Being final, it is refilled by
     * the setter rather than replaced.
     */
    private final HashMap<Integer, List<DogProfile>> followersMap;

    private final HashMap<Integer, List<DogProfile>> followingMap;

    public FollowManager(){

        this.followersMap = new HashMap<>();
        this.followingMap = new HashMap<>();
    }

    public HashMap<Integer, List<DogProfile>> getFollowersMap() {
        return followersMap;
    }

    /**
     * Clears and then copies entries in, so the map keeps its identity while the lists themselves
     * are shared with the argument; a null argument throws from putAll after the clear has already
     * emptied the map.
     */
    public void setFollowersMap(HashMap<Integer, List<DogProfile>> followersMap) {
        this.followersMap.clear();
        this.followersMap.putAll(followersMap);
    }

    public HashMap<Integer, List<DogProfile>> getFollowingMap() {
        return followingMap;
    }

    public void setFollowingMap(HashMap<Integer, List<DogProfile>> followingMap) {
        this.followingMap.clear();
        this.followingMap.putAll(followingMap);
    }

    /**
     * Empties the stored list before dropping its entry, so a caller still holding that list from
     * getFollowers sees it become empty as well; nothing happens when there is no entry.
     */
    public void clearFollowers(DogProfile dog){
        List<DogProfile> listFollowers = followersMap.get(dog.getObjectId());
        if(listFollowers!=null){
            listFollowers.clear();
            followersMap.remove(dog.getObjectId());
        }
    }

    /**
     * With no entry, a fresh empty list is returned but not stored, so adding to it does not
     * change this manager; otherwise the live stored list is returned.
     */
    public List<DogProfile> getFollowers(DogProfile dog){
        List<DogProfile> list = followersMap.get(dog.getObjectId());
        return list==null ? new ArrayList<DogProfile>() : list;
    }

    /**
     * For a new key the incoming list is copied as is, duplicates included; for an existing key
     * each dog is appended only if contains finds no equal one, keeping first-seen order. Example:
     * stored [A, B] plus incoming [B, C] gives [A, B, C].
     */
    public void addFollowers(DogProfile dog, List<DogProfile> dogProfileFollowersList){
        List<DogProfile> listFollowers = followersMap.get(dog.getObjectId());
        if(listFollowers==null){
            listFollowers = new ArrayList<>();
            listFollowers.addAll(dogProfileFollowersList);
            followersMap.put( dog.getObjectId(), listFollowers );
        }else{
            for(DogProfile follower : dogProfileFollowersList){
                if(!listFollowers.contains(follower)){
                    listFollowers.add(follower);
                }
            }
        }
    }

    /**
     * Creates the list on first use; adding a profile equal to one already stored is skipped.
     */
    public void addFollower(DogProfile dog, DogProfile dogProfileFollower){
        List<DogProfile> listFollowers = followersMap.get(dog.getObjectId());
        if(listFollowers==null){
            listFollowers = new ArrayList<>();
            listFollowers.add(dogProfileFollower);
            followersMap.put( dog.getObjectId(), listFollowers );
        }else{
            if(!listFollowers.contains(dogProfileFollower)){
                listFollowers.add(dogProfileFollower);
            }
        }
    }

    /**
     * Removes one equal entry if present; the key stays in the map even when its list becomes
     * empty, so hasNoFollowers still returns false afterwards.
     */
    public void removeFollower(DogProfile dog, DogProfile dogProfileFollower){
        List<DogProfile> listFollowers = followersMap.get(dog.getObjectId());
        if(listFollowers!=null){
            if(listFollowers.contains(dogProfileFollower)){
                listFollowers.remove( dogProfileFollower );
            }
        }
    }


    public void clearFollowing(DogProfile dog){
        List<DogProfile> following = followingMap.get(dog.getObjectId());
        if(following!=null){
            following.clear();
            followingMap.remove(dog.getObjectId());
        }
    }

    /**
     * Same contract as getFollowers, applied to the following map.
     */
    public List<DogProfile> getFollowing(DogProfile dog){
        List<DogProfile> list = followingMap.get(dog.getObjectId());
        return list==null ? new ArrayList<DogProfile>() : list;
    }

    /**
     * Same merge rule as addFollowers: duplicates inside the incoming list survive only when no
     * entry exists yet.
     */
    public void addFollowing(DogProfile dog, List<DogProfile> dogProfileFollowingList){
        List<DogProfile> listFollowing = followingMap.get(dog.getObjectId());
        if(listFollowing==null){
            listFollowing = new ArrayList<>();
            listFollowing.addAll(dogProfileFollowingList);
            followingMap.put( dog.getObjectId(), listFollowing );
        }else{
            for(DogProfile following : dogProfileFollowingList){
                if(!listFollowing.contains(following)){
                    listFollowing.add(following);
                }
            }
        }
    }

    /**
     * Called by FollowDogTask after a successful follow; repeated calls leave a single copy of the
     * dog.
     */
    public void addFollowing(DogProfile dog, DogProfile dogProfileFollowing){
        List<DogProfile> listFollowing = followingMap.get(dog.getObjectId());
        if(listFollowing==null){
            listFollowing = new ArrayList<>();
            listFollowing.add(dogProfileFollowing);
            followingMap.put( dog.getObjectId(), listFollowing );
        }else{
            if(!listFollowing.contains(dogProfileFollowing)){
                listFollowing.add(dogProfileFollowing);
            }
        }
    }

    /**
     * Called by UnfollowDogTask; an absent key or dog is ignored, and an emptied list keeps its
     * key.
     */
    public void removeFollowing(DogProfile dog, DogProfile dogProfileFollowing){
        List<DogProfile> listFollowing = followingMap.get(dog.getObjectId());
        if(listFollowing!=null){
            if(listFollowing.contains(dogProfileFollowing)){
                listFollowing.remove( dogProfileFollowing );
            }
        }
    }

    /**
     * True only when neither map has any key; keys mapped to empty lists still make this false.
     */
    public boolean isEmpty(){
        return hasNoFollowers() && hasNoFollowing();
    }

    public boolean hasNoFollowers(){
        return followersMap.size()==0;
    }

    public boolean hasNoFollowing(){
        return followingMap.size()==0;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }
}
