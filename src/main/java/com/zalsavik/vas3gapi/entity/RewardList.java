package com.zalsavik.vas3gapi.entity;

import java.util.List;

public class RewardList extends Result {
    private List<Reward> rewardDTOList;

    public List<Reward> getRewardDTOList() {
        return rewardDTOList;
    }
}
