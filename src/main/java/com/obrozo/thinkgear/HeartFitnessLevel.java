package com.obrozo.thinkgear;

public class HeartFitnessLevel {
}
