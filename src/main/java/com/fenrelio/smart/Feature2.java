package com.fenrelio.smart;

final class Feature2 {
    static class FeatureBuilder {
    }
}
